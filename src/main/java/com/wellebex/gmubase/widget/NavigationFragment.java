package com.wellebex.gmubase.widget;

/** A page that leads to other pages (a navigation page); told of app messages such as "onLoginSuccess" through onMessage. */
public abstract class NavigationFragment extends PageBaseFragment {
}
