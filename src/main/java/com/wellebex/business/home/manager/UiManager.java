package com.wellebex.business.home.manager;

import com.wellebex.business.base.BaseView;

/** Knows the home screens' view shown now (null when none). */
public class UiManager {
    private static final UiManager sInstance = new UiManager();
    private BaseView currentView;

    public static UiManager getInstance() {
        return sInstance;
    }

    public BaseView getCurrentView() {
        return currentView;
    }

    public void setCurrentView(BaseView view) {
        currentView = view;
    }
}
