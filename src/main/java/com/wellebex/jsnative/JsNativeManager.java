/*
 * Sets up the Weex engine once per process. It adds app name and group options, initializes the
 * engine with an image adapter and a Glide-based drawable loader, then registers the built-in
 * custom components and modules. Afterwards it lists the gmu packages, from the sandbox gmu
 * directory when it exists and from the assets otherwise. It registers the quotation components
 * and the map component only when their package file is among them, loading those classes by name
 * so that a missing class is logged instead of stopping init.
 */
package com.wellebex.jsnative;

import android.app.Application;

import com.alibaba.android.bindingx.plugin.weex.WXBindingXModule;
import com.alibaba.android.bindingx.plugin.weex.WXExpressionBindingModule;
import com.alibaba.weex.commons.adapter.ImageAdapter;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.jsnative.extend.component.WXComponentSyncTest;
import com.wellebex.jsnative.extend.component.WXWebEx;
import com.wellebex.jsnative.extend.component.WxFragmentComponent;
import com.wellebex.jsnative.extend.component.multiPicker.MultiPickerComponent;
import com.wellebex.jsnative.extend.module.GeolocationModule;
import com.wellebex.jsnative.extend.module.HeadModule;
import com.wellebex.jsnative.extend.module.LightJSBridge;
import com.wellebex.jsnative.extend.module.NavigatorModule;
import com.wellebex.jsnative.extend.module.ScrollViewModule;
import com.wellebex.jsnative.extend.module.SystemModule;
import com.wellebex.jsnative.extend.module.WXEventModule;
import com.wellebex.jsnative.extend.module.WXWebViewModuleEx;
import com.wellebex.jsnative.extend.module.WebgmuModule;
import com.wellebex.jsnative.extend.module.actionsheet.ActionSheetModule;
import com.taobao.gcanvas.bridges.weex.GCanvasWeexModule;
import com.taobao.gcanvas.bridges.weex.WXGCanvasWeexComponent;

import java.io.File;
import java.io.IOException;

import org.apache.weex.InitConfig;
import org.apache.weex.WXSDKEngine;
import org.apache.weex.adapter.GlideBasedDrawableLoader;
import org.apache.weex.common.WXException;

public class JsNativeManager {

    /**
     * Set before any work in init, so a second call returns at once even if the first call failed
     * partway.
     */
    private static boolean isInited;

    private static JsNativeManager instance;

    public static JsNativeManager getInstance() {
        if (instance == null) {
            instance = new JsNativeManager();
        }
        return instance;
    }

    public void init(Application app) {
        if (isInited) {
            return;
        }
        isInited = true;

        // Custom options are added before initialize, so the engine starts with appName and
        // appGroup already set.
        WXSDKEngine.addCustomOptions("appName", app.getPackageName());
        WXSDKEngine.addCustomOptions("appGroup", "wellebex");
        WXSDKEngine.initialize(app,
                new InitConfig.Builder().setImgAdapter(new ImageAdapter()).setDrawableLoader(new GlideBasedDrawableLoader(app)).build()
        );

        // All registrations share one try block, so a WXException from any of them skips every
        // registration after it, including the gmu-based ones below.
        try {
            WXSDKEngine.registerComponent("picker", MultiPickerComponent.class);
            // 注册自定义组件
            WXSDKEngine.registerComponent("synccomponent", WXComponentSyncTest.class);
            WXSDKEngine.registerComponent("fragmentview", WxFragmentComponent.class);
            WXSDKEngine.registerComponent("web", WXWebEx.class);
            // gcanvas
            WXSDKEngine.registerComponent("canvas", WXGCanvasWeexComponent.class);
            // 注册自定义module
            WXSDKEngine.registerModule("gcanvas",GCanvasWeexModule.class);
            WXSDKEngine.registerModule("actionSheet", ActionSheetModule.class);
            WXSDKEngine.registerModule("event", WXEventModule.class);
            WXSDKEngine.registerModule("webgmu", WebgmuModule.class);
            WXSDKEngine.registerModule("head", HeadModule.class);
            WXSDKEngine.registerModule("LightJSBridge", LightJSBridge.class);
            WXSDKEngine.registerModule("system", SystemModule.class);
            WXSDKEngine.registerModule("scrollerview", ScrollViewModule.class);

            // geolocation
            WXSDKEngine.registerModule("geolocation", GeolocationModule.class);
            // navigator
            WXSDKEngine.registerModule("navigator", NavigatorModule.class);
            // bindingx
            WXSDKEngine.registerModule("expressionBinding", WXExpressionBindingModule.class);
            // binding and bindingx both name the same module class, so scripts can use either
            // name.
            WXSDKEngine.registerModule("binding",WXBindingXModule.class);
            WXSDKEngine.registerModule("bindingx", WXBindingXModule.class);
            // Unlike the other modules, this one is registered with an extra true argument.
            WXSDKEngine.registerModule("webview", WXWebViewModuleEx.class,true);

            //判断是否有jsnquotation，jsnbaidumap组件
            File file = new File(GmuUtils.getSandBoxPathNoSlash() + "/gmu");
            String[] files;
            // The sandbox copy takes precedence; the asset list is read only when the sandbox gmu
            // directory does not exist, and an IOException from reading it is caught below.
            if (file.exists()) {
                files = file.list();
            } else {
                files = app.getAssets().list(GmuUtils.constructAssetName("gmu"));
            }
            for (String fileName : files) {
                if ("jsnativequote.gmu".equals(fileName)) {
                    try {
                        // All eight classes are looked up before any is registered, so if one is
                        // missing, none of the quotation components and not the dataCenter module
                        // get registered.
                        Class wxRT = Class.forName("com.wellebex.jsnquotation.component.WxRealTimeComponent");
                        Class wxKline = Class.forName("com.wellebex.jsnquotation.component.WxKlineViewComponent");
                        Class wxTrend = Class.forName("com.wellebex.jsnquotation.component.WxTrendViewComponent");
                        Class wxNet = Class.forName("com.wellebex.jsnquotation.component.WxNetValueComponent");
                        Class wxChart = Class.forName("com.wellebex.jsnquotation.component.WxChartViewComponent");
                        Class wxQuote = Class.forName("com.wellebex.jsnquotation.component.WxQuoteBarComponent");
                        Class wxFocus = Class.forName("com.wellebex.jsnquotation.component.WxFocusInfoComponent");
                        Class wxDataCenter = Class.forName("com.wellebex.jsnquotation.module.DataCenterModule");
                        WXSDKEngine.registerComponent("stockinfo", wxRT);
                        WXSDKEngine.registerComponent("klineview", wxKline);
                        WXSDKEngine.registerComponent("trendview", wxTrend);
                        WXSDKEngine.registerComponent("netvalueview", wxNet);
                        WXSDKEngine.registerComponent("chartview",wxChart);
                        WXSDKEngine.registerComponent("quotebar", wxQuote);
                        WXSDKEngine.registerComponent("focusinfo", wxFocus);
                        WXSDKEngine.registerModule("dataCenter", wxDataCenter);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The break stops at the first match, so this registration runs at most once
                    // per init.
                    break;
                }
            }

            for (String fileName : files) {
                // Either package name enables the map component, and the loop stops at the first
                // one found.
                if (("jsnmapbaidu.gmu".equals(fileName))||("jsnbaidumap.gmu".equals(fileName))) {
                    try {
                        Class wxMap = Class.forName("com.wellebex.jsnbaidumap.component.WXMapComponent");
                        WXSDKEngine.registerComponent("map",wxMap);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

        } catch (WXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
