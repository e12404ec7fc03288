package com.wellebex.gmubase.widget;

import android.view.View;

import java.util.Map;

/**
 * A page of the platform (an activity or a fragment) as the page manager and the JS APIs see it.
 */
public interface IHybridPage {
    String getPageId();

    void setPageId(String id);

    Object onMessage(String action, Object obj);

    void onLeft1ButtonClicked(View btn);

    void onLeft2ButtonClicked(View btn);

    void onRight1ButtonClicked(View btn);

    void onRight2ButtonClicked(View btn);

    void onBackButtonClicked(View btn);

    boolean isCached();

    void setCached(boolean isCached);

    void setIsPage(boolean b);

    boolean isPage();

    boolean isPreLoad();

    void setPreLoad(boolean b);

    boolean isEnableAnimation();

    Map<String, String> outputParams();

    void refreshPage();

    void close();

    void setTabBarCallback(FragmentGroup.ITabBarCallback callback);
}
