/*
 * What a mini-app page host exposes: its key, its Android Context, its navigation bar views and
 * base layout. It also accepts calls to hide the menu, set navigation bar colors and set screen
 * orientation.
 */
package com.wellebex.miniapp;

import android.content.Context;

import com.wellebex.gmubase.widget.BaseLayout;

/**
 * 定义Page基本操作类
 */

public interface ILMAPage {

    /**
     * 获得miniAppKey
     */
    String getMiniAppKey();

    Context getContext();

    LMANavBarLayout getNavigationBar();

    BaseLayout getBaseLayout();

    void hideMenu();

    LMANavBarContorlView getNavBarControlView();

    void setNavBarStyle(String color);

    void setNavBarTextStyle(String color);

    void setOrientation(int orientation);
}
