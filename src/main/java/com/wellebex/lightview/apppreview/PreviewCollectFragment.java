/*
 * JS-native scan page fragment. AppPreviewLogManager skips logging while it is the current page,
 * and its one static method returns "jsnative".
 */
package com.wellebex.lightview.apppreview;

import com.wellebex.jsnative.CommonJsNativeFragment;

/**
 * 扫码界面(jsn)
 */

public class PreviewCollectFragment extends CommonJsNativeFragment {

    public static String isOfflinePackReady(){
        return "jsnative";
    }
}
