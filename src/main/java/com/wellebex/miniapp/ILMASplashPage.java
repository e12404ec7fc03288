/*
 * Lets a splash page's parent container switch to the tab named by a key and report a boolean
 * result.
 */
package com.wellebex.miniapp;

public interface ILMASplashPage {

    /**
     * 父容器操作
     */
    boolean switchTab(final String tabKey, final boolean isRead);
}
