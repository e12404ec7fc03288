/*
 * Shared constants: on/off and bit flags, event and command names, mini-app type keys, asset paths
 * and the keys of the title bar style config.
 */
package com.wellebex.miniapp;

public class LMAConstant {

    /**
     * Values 1 and 2 are distinct bits, so the two flags can be combined with OR and tested with
     * AND.
     */
    public static final int FLAG_ONE = 0x001;
    public static final int FLAG_TWO = 0x002;

    /**
     * Event and command names used as string keys, for example as event types that listeners
     * register under.
     */
    public static final String BRIDGE_LOAD_START     = "bridgeLoadStart";
    public static final String BRIDGE_LOAD_FINISH    = "bridgeLoadFinish";
    public static final String PAGE_RESUME           = "pageResume";
    public static final String PAGE_PAUSE            = "pagePause";
    public static final String PAGE_DESTROY          = "pageDestroy";
    public static final String GO_BROWSER            = "goBrowser";
    public static final String SET_TITLE             = "setTitle";
    public static final String LOADING               = "loading";
    public static final String LMA_PAGE_ID          = "lmaPageid";
    public static final String LMA_BRIDGE_ID        = "lmabridgeid";
    public static final String LMA_DEBUG            = "lmadebug";
    public static final String DEBUG_REFRESH         = "debugRefresh";

    /**
     * Plain on/off values, 1 and 0, unlike the bit flags above.
     */
    public static final int FLAG_ON = 1;
    public static final int FLAG_OFF = 0;

    public static final String MULTILOAD             = "multiload";

    /**
     * Event name for a tab switch inside a mini-app.
     */
    public static final String MINIAPP_SWITCH_TAB = "miniapp_switchTab";

    /**
     * Type keys that distinguish the kinds of app content handled here.
     */
    public static final String NLB  = "nlb";
    public static final String MINIAPP  = "miniapp";
    public static final String LIGHTWEB = "lightweb";

    /**
     * miniapp.thread.js路径
     */
    public static final String THREAD_SCRIPT_PATH   = "miniapp/core/miniapp.thread.js";

    /**
     * Same ending as THREAD_SCRIPT_PATH without the leading miniapp directory, so it can be
     * appended to another root path.
     */
    public static final String THREAD_SCRIPT_SUFFIX = "/core/miniapp.thread.js";

    /**
     * template.html路径
     */
    public static final String TEMPLATE_PATH        = "miniapp/template.html";

    /**
     * Same ending as TEMPLATE_PATH without the leading miniapp directory, for use under another
     * root path.
     */
    public static final String TEMPLATE_SUFFIX      = "/template.html";

    /**
     * titlebar 样式
     */
    public static final String NAV_BAR_TITLE_TEXT = "navigationBarTitleText";
    /**
     * Key of the title bar background color, next to the title text and text style keys.
     */
    public static final String NAV_BAR_BACKGROUND_COLOR = "navigationBarBackgroundColor";
    public static final String NAV_BAR_TEXT_STYLE = "navigationBarTextStyle";

}
