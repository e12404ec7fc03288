package com.wellebex.business.base;

/** A view of the home screens; UiManager knows the one shown. */
public class BaseView {
}
