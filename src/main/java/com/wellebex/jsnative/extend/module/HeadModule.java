/*
 * Bridges JavaScript calls to the native page header: titles and subtitles, subtitle badges, left
 * and right navigation buttons, header colour, visibility, transparency, status bar style and a
 * search header. Weex calls arrive through the @JSMethod methods. The other public methods take
 * org.json objects and report through pluginCallback with codes 10001 (missing parameter), 10002
 * (bad format) and 10000/10004 (internal error). Most methods check input on the calling thread,
 * then post the view change to the main looper. There they look up the current page through
 * HybridCore's PageManager, apply the change and store it with save2GmuConfig. setPluginCallback
 * and setResultCallback supply the callbacks that later calls report through, and setNavItem
 * leaves pageId behind for its own posted work.
 */
package com.wellebex.jsnative.extend.module;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.ISearchHeaderCallBack;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.ColorUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.widget.NavBarLayout;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.jsnative.CommonJsNativeFragment;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.json.JSONException;

public class HeadModule extends WXModule{

    private String TAG = "HeadModule";
    /**
     * Receiver of success and failure results for the plugin-style entry points; where it is null,
     * the guarded paths drop their result without reporting.
     */
    IPluginCallback pluginCallback=null;
    /**
     * Stored by setResultCallback and read by respondWithResult, which wraps its result under a
     * "data" key before invoking it.
     */
    private JSCallback jsCallback = null;

    /**
     * Holds the last "pageid" seen by setNavItem; a later call without that key keeps the old
     * value, and the posted runnable reads it at run time to pick the target page.
     */
    String pageId = null;

    /**
     * Must be called before the plugin-style methods if their results are to reach JavaScript.
     */
    public void setPluginCallback(IPluginCallback callback) {
        this.pluginCallback = callback;
    }

    /**
     * 设置Activity标题
     * 参数：{"title":"标题"}
     * @param paramJsonStr
     * @param uiCallback
     */
    @JSMethod(uiThread = true)
    public void setActivityTitle(String paramJsonStr,JSCallback uiCallback){
        //{"title":"123"}
        JSONObject param = JSON.parseObject(paramJsonStr);
        // Acts only when the key exists and the Weex context is a PageBaseActivity; otherwise
        // nothing changes, and uiCallback is not invoked on either path.
        if(param.containsKey("title")){
            Activity activity = (Activity) mWXSDKInstance.getContext();
            if(activity instanceof PageBaseActivity)
                ((PageBaseActivity)activity).setTitle(param.getString("title"));
        }
    }

    //设置头部标题及二级标题
    @JSMethod(uiThread = true)
    public void updateHeader(String paramJsonStr,JSCallback uiCallback){
        //{"title":"","subTitleData":{"title":"","icons":["",""]}}
        JSONObject param = JSON.parseObject(paramJsonStr);
        // The title is stored first on whatever the current page is, then shown on the fragment
        // only when the Weex context is a PageBaseActivity and the current page is a
        // PageBaseFragment.
        if(param.containsKey("title")){
            saveGmuConfig("title", param.getString("title"));
            PageManager pageManager = HybridCore.getInstance().getPageManager();
            if(((Activity)mWXSDKInstance.getContext()) instanceof PageBaseActivity
                    && pageManager.getCurrentPage() instanceof PageBaseFragment) {
                // A preloaded fragment gets the title into its config without displaying it; a
                // visible one gets both.
                if (!((PageBaseFragment) pageManager.getCurrentPage()).isPreLoad())
                    ((PageBaseFragment) pageManager.getCurrentPage()).setTitle(param.getString("title"));
                ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("title", param.getString("title"));
            }

        }
        // The subtitle text and its icons are handled independently, so either can be sent without
        // the other.
        if(param.containsKey("subTitleData")){
            JSONObject subTitleData = param.getJSONObject("subTitleData");
            Activity activity = (Activity) mWXSDKInstance.getContext();
            // The subtitle text is saved under "subtitle" and shown in the activity header's
            // second-title slot.
            if(subTitleData.containsKey("title")){
                saveGmuConfig("subtitle", subTitleData.getString("title"));
                if(activity instanceof PageBaseActivity)
                    ((PageBaseActivity)activity).getHeader().setSecondTitle(subTitleData.getString("title"));
            }
            // Icons are stored under "icon" as the raw array and then drawn as badge labels next
            // to the subtitle.
            if(subTitleData.containsKey("icons")){
                JSONArray jsonArray = subTitleData.getJSONArray("icons");
                saveGmuConfig("icon", jsonArray);
                this.setSubtitleIcons(jsonArray);
            }

        }

    }

    /**
     * Navigates back through the PageManager first, then reports "MSG_SUCCESS" only if a callback
     * was passed; params is not read.
     */
    @JSMethod
    public void goBack(String params,JSCallback callback){
        HybridCore.getInstance().getPageManager().back();
        if (callback != null) {
            callback.invoke("MSG_SUCCESS");
        }
    }

    /**
     * 设置左侧按钮
     * @param param
     * @param uiCallback
     */
    @JSMethod(uiThread = false)
    public void setLeftItem(String param, JSCallback uiCallback){
        // Only when the current page is a CommonJsNativeFragment does this tag the request as
        // "left" and put the JSCallback object itself into the JSON. Its presence under
        // "JSNCallback" lets setNavItem skip the action requirement and hand the callback to the
        // button. A parse failure is only printed, and uiCallback is never called on that path.
        try {
            org.json.JSONObject paramJSONObj = new org.json.JSONObject(param);
            if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof CommonJsNativeFragment) {
                paramJSONObj.put("position", "left");
                // org.json accepts any object as a value, so the callback travels inside the
                // parameters and setNavItem later reads it back with get and a cast.
                paramJSONObj.put("JSNCallback", uiCallback);
                this.setNavItem(paramJSONObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置右侧按钮
     * @param param
     * @param uiCallback
     */
    @JSMethod(uiThread = false)
    public void setRightItem(String param, JSCallback uiCallback){
        // Same path as setLeftItem but tagged "right"; setNavItem treats any position other than
        // "left" as the right side.
        try {
            org.json.JSONObject paramJSONObj = new org.json.JSONObject(param);
            if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof CommonJsNativeFragment) {
                paramJSONObj.put("position", "right");
                paramJSONObj.put("JSNCallback", uiCallback);
                this.setNavItem(paramJSONObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both even and odd badges get the same grey, so the alternation in addSecondTitleViews has no
     * visible effect from this caller.
     */
    public void setSubtitleIcons(JSONArray icons){
        this.addSecondTitleViews(icons,0xFF999999,0xFF999999);
    }

    /**
     * Integer.MIN_VALUE marks a colour as not set; createBadgeView chooses among its background
     * branches by comparing these fields and the passed colour against it.
     */
    private int strokeColor= Integer.MIN_VALUE;//描边
    private int fillColor=Integer.MIN_VALUE;//填充
    private int textColor=Integer.MIN_VALUE;
    /**
     * Screen density cached by addSecondTitleViews and used by createBadgeView to convert dp to
     * pixels; it stays 0 until addSecondTitleViews has run.
     */
    float density;
    /**
     * Rebuilds the badge row inside the header's second-title container. Old badges are removed
     * first, new labels are built by createBadgeView, and colours alternate by array index.
     * Nothing happens when the Weex context is not a PageBaseActivity.
     */
    public void addSecondTitleViews(JSONArray texts,int colorClass1,int color2){
        Activity activity = (Activity) mWXSDKInstance.getContext();
        if(!(activity instanceof PageBaseActivity))
            return;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        density = dm.density;
        LinearLayout container =((PageBaseActivity)activity).getHeader().getTitleView().getSecondTitleViewContainer();

        // Removes from the front until one child remains, so only the last child survives; for
        // example [badge1, badge2, subtitle] becomes [subtitle].
        while (container.getChildCount() > 1) {
            container.removeViewAt(0);
        }
        // Returning here still leaves the old badges cleared, so an empty or null array removes
        // all badges; visibility is left as it was.
        if(texts==null||texts.size()==0)
            return;
        for (int index = 0; index < texts.size(); index++) {
            // Even indexes take colorClass1 and odd ones color2; an empty entry still uses up its
            // index, so the colours of later entries do not shift.
            int color = (index%2==0)?colorClass1:color2;
            TextView label = createBadgeView(texts.getString(index),color);
            if (label != null) {
                // Each label is inserted at position 0, which reverses the order: for
                // ["a","b","c"] the container ends as [c, b, a, subtitle].
                container.addView(label,0);
            }
        }
        container.setVisibility(View.VISIBLE);
    }



    /**
     * One drawable is shared by every badge from this module instance; whichever branch creates it
     * first fixes its stroke, fill and radius, and later badges reuse it unchanged.
     */
    private GradientDrawable gradientDrawable;
    /**
     * Returns null for null or empty text so the caller skips it. Otherwise the background is
     * picked by whether color and strokeColor are set. From addSecondTitleViews, color is
     * 0xFF999999 and strokeColor holds its initial MIN_VALUE, so the second branch runs and the
     * badge gets a solid grey background.
     */
    private TextView createBadgeView(String text,int color) {

        if (TextUtils.isEmpty(text)) {
            return null;
        }

        TextView label = new TextView(mWXSDKInstance.getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        // Both set: a drawable with a 2 px stroke, fillColor fill and a corner radius of one dp.
        if (color != Integer.MIN_VALUE && strokeColor != Integer.MIN_VALUE) {
            // Clears any resource background before the drawable is applied.
            label.setBackgroundResource(0);
            if(gradientDrawable==null){
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(2,strokeColor);
                gradientDrawable.setColor(fillColor);
                gradientDrawable.setCornerRadius(1*density);
            }
            label.setBackgroundDrawable(gradientDrawable);
        } else if (color != Integer.MIN_VALUE && strokeColor == Integer.MIN_VALUE) {
            label.setBackgroundResource(0);
            label.setBackgroundColor(color);
        } else if (strokeColor != Integer.MIN_VALUE) {
            if(gradientDrawable==null){
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1,strokeColor);
                gradientDrawable.setCornerRadius(2);
            }
            label.setBackgroundDrawable(gradientDrawable);
        } else {
            // Neither set: a 1 px white outline.
            if(gradientDrawable==null){
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1,ColorUtils.getColor("#FFFFFFFF"));
                gradientDrawable.setCornerRadius(2);
            }
            label.setBackgroundDrawable(gradientDrawable);
        }
        label.setIncludeFontPadding(false);
        // Padding is in raw pixels, not dp, so it does not scale with density.
        label.setPadding(1, 0, 1, 0);
        // White text unless textColor has been set to something other than the sentinel.
        if (textColor == Integer.MIN_VALUE) {
            label.setTextColor(Color.WHITE);
        } else {
            label.setTextColor(textColor);
        }


        // Text size is given in dp units, so Android scales it; the margin below is converted by
        // hand with the cached density.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left margin of two dp in pixels; with density 3.0 this is 6 px.
        params.setMargins((int) (2* density), 0, 0, 0);
        label.setLayoutParams(params);

        return label;
    }

    /**
     * Stores a header setting on the current page whether it is a PageBaseFragment or a
     * PageBaseActivity; any other page type is skipped without notice.
     */
    private void saveGmuConfig(String key, Object value) {
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        if (pageManager.getCurrentPage() instanceof PageBaseFragment)
            ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig(key, value);
        else if (pageManager.getCurrentPage() instanceof PageBaseActivity)
            ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig(key, value);
    }


    /**
     * The "hidden" flag drives the page's status bar, not the header. Success is reported as soon
     * as the change is posted, and this happens even when the current page is not a
     * CommonJsNativeFragment and nothing is posted.
     */
    public void setHeaderVisibility(org.json.JSONObject params) {
        try {
            if (params != null && params.has("hidden")) {
                // The page is captured now, so the posted runnable changes this page even if
                // another page becomes current before it runs.
                final Object page = HybridCore.getInstance().getPageManager().getCurrentPage();
                if (page instanceof CommonJsNativeFragment) {
                    // optBoolean also reads the string "true" as true; values it cannot read as a
                    // boolean fall back to false and take the show-status-bar branch.
                    if (params.optBoolean("hidden", false)) {
                        // The status bar is changed on the main thread and the choice is saved as
                        // "statusBarHidden" in the same step.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((PageBaseFragment) page).setStatusBarHidden(true);
                                ((PageBaseFragment) page).save2GmuConfig("statusBarHidden", true);
                            }
                        });

                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((PageBaseFragment) page).setStatusBarHidden(false);
                                ((PageBaseFragment) page).save2GmuConfig("statusBarHidden", false);
                            }
                        });

                    }
                }
                if (this.pluginCallback != null) {
                    this.pluginCallback.sendSuccessInfoJavascript((org.json.JSONObject)null);
                }
            } else {
                // Reached only when params is null or has no "hidden" key.
                if (this.pluginCallback != null) {
                    this.pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[hidden]");
                }
            }
        } catch (Exception e) {
            // Any runtime failure is reported with code 10000 and the exception message.
            e.printStackTrace();
            if (this.pluginCallback != null) {
                this.pluginCallback.sendFailInfoJavascript((org.json.JSONObject)null, "10000", e.getMessage());
            }
        }

    }

    /**
     * Keys read from nav button parameters; icon, title and action are also used as keys in the
     * item saved to the page config.
     */
    private static final String GMUHEADBUTTON_ICON="icon";//图标,string
    private static final String GMUHEADBUTTON_TITLE="title";//标题,string
    private static final String GMUHEADBUTTON_ACTION="action";//执行事件,string
    private static final String GMUHEADBUTTON_BADGES="badges";//角标
    private static final String GMUHEADBUTTON_TAG="tag";//按钮标识,string

    /**
     * Builds a left or right navigation button. It checks the action (skipped for JSN calls),
     * collects title, tag, badges and page id, and resolves the icon to a bitmap. It then posts to
     * the main thread, where the item is saved as "left_item" or "right_item" and drawn through
     * CommonJsNativeFragment. Plugin callers are told of success during the action check, before
     * the icon is loaded or the button exists.
     */
    public void setNavItem(org.json.JSONObject params) {

        try {
            String title = "";
            String tag = "";
            String action=null;
            org.json.JSONObject badges = null;
            String icon=null;
            Bitmap iconBitmapData = null;
            // A null request only produces the 10001 failure and then falls through to the end
            // without building anything.
            if (params == null) {
                if (this.pluginCallback != null) {
                    this.pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[action]");
                }
            }else {
                //非JSN调用时必须带action
                if(!params.has("JSNCallback")){
                    if (!params.has(GMUHEADBUTTON_ACTION)) {
                        if (this.pluginCallback != null) {
                            this.pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[action]");
                        }
                        return;
                    } else {
                        action = params.getString(GMUHEADBUTTON_ACTION);
                        // An action of only spaces, such as "   ", is rejected as empty with code
                        // 10002.
                        if (TextUtils.isEmpty(action.trim())) {
                            if (this.pluginCallback != null) {
                                this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[action]不能为空");
                            }
                            return;
                        }

                        // Actions starting with "javascript:" are refused with code 10002.
                        if (action.startsWith("javascript:")) {
                            if (this.pluginCallback != null) {
                                this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[action]不支持此类型参数");
                            }
                            return;
                        }else{
                            // Success is sent here, so a later exception in this method also sends
                            // 10004 after the success already went out.
                            if(this.pluginCallback != null){
                                this.pluginCallback.sendSuccessInfoJavascript((org.json.JSONObject)null);
                            }
                        }
                    }
                }





                // Title and tag default to empty strings; badges stays null when absent.
                if (params.has(GMUHEADBUTTON_TITLE)) {
                    title = params.getString(GMUHEADBUTTON_TITLE);
                }


                if (params.has(GMUHEADBUTTON_TAG)) {
                    tag = params.getString(GMUHEADBUTTON_TAG);
                }

                if (params.has(GMUHEADBUTTON_BADGES)) {
                    // A "badges" value that is not a JSON object throws, and the outer catch
                    // reports 10004.
                    badges = params.getJSONObject(GMUHEADBUTTON_BADGES);
                }
                // Remembered in the field rather than a local so the posted runnable can read it;
                // see the field note about it not being cleared.
                if(params.has("pageid")){
                    pageId = params.optString("pageid");
                }
                if (params.has("icon")) {
                    icon = params.getString("icon");
                    if (icon.startsWith("http:") || icon.startsWith("https://")) {//网络图片
                        iconBitmapData = ImageTool.getImageFromUrl(icon);
                        icon = "base64://" + ImageTool.bitmapToBase64(iconBitmapData);
                    } else {
                        if (icon.startsWith("base64://")) {
                            String iconBase64 = icon.substring("base64://".length());
                            iconBitmapData = ImageTool.base64ToBitmap(iconBase64);
                        }else{//gmu_icon文件夹下的图片
                            // Any other value is taken as a file name in the gmu_icon folder of
                            // the current activity.
                            iconBitmapData = ImageTool.getImageFromGmuIconFolder(HybridCore.getInstance().getPageManager().getCurrentActivity(), icon);
                            if (iconBitmapData != null) {//将gmu_icon文件夹下取到的bitmap转为base64
                                icon = "base64://" + ImageTool.bitmapToBase64(iconBitmapData);
                            }else{//没有gmu_icon文件夹下的图片，则取消图片icon的展示
                                // With a null icon, putOpt later skips the key, so the saved item
                                // has no icon entry.
                                icon = null;
                            }
                        }
                    }
                }

                // Defaults to the right side; only a position equal to "left" ignoring case, such
                // as "LEFT", selects the left, and "center" still means right.
                boolean finalIsRight = true;
                final String finalIcon = icon;
                final String finalTitle = title;
                final String finalAction = action;
                final org.json.JSONObject finalBadges = badges;
                final String finalTag = tag;
                final Bitmap finalIconBitmapData = iconBitmapData;
                // The callback is read back from where setLeftItem or setRightItem stored it;
                // plugin calls pass null to the button.
                final JSCallback jsCallback = params.has("JSNCallback")? (JSCallback) params.get("JSNCallback") : null;

                if (params.has("position")) {
                    if (!"left".equalsIgnoreCase(params.getString("position"))) {//right
                        finalIsRight = true;
                    }else{//left
                        finalIsRight = false;
                    }
                }
                // finalIsRight is reassigned above, so the anonymous Runnable needs this separate
                // final copy to capture it.
                final boolean finalIsRight2 = finalIsRight;
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            public void run() {
                                // The page type is checked again at run time because the current
                                // page may have changed since the request was checked.
                                if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof CommonJsNativeFragment) {
                                    org.json.JSONObject headitem = new org.json.JSONObject();
                                    CommonJsNativeFragment commonJsNativeFragment = (CommonJsNativeFragment)HybridCore.getInstance().getPageManager().getCurrentPage();
                                    // When a page id was given and differs from the current page's
                                    // id, the target is looked up by that id instead. The null
                                    // checks below skip the save and the button if that lookup
                                    // yields no page.
                                    if(commonJsNativeFragment!=null && !TextUtils.isEmpty(pageId)){
                                        String currentPageId = commonJsNativeFragment.getPageId();
                                        if(currentPageId!=null && !currentPageId.equals(pageId)){
                                            commonJsNativeFragment = (CommonJsNativeFragment) HybridCore.getInstance().getPageManager().getPage(pageId);
                                        }
                                    }

                                    // putOpt skips null values, so a JSN call without an action
                                    // stores no action key.
                                    try {
                                        headitem.putOpt(GMUHEADBUTTON_ICON, finalIcon);
                                        headitem.putOpt(GMUHEADBUTTON_TITLE, finalTitle);
                                        headitem.putOpt(GMUHEADBUTTON_ACTION, finalAction);
                                        // The item is saved under "right_item" or "left_item", the
                                        // same keys that respondWithResult removes.
                                        if (finalIsRight2) {
                                            if(commonJsNativeFragment!=null)
                                                commonJsNativeFragment.save2GmuConfig("right_item", headitem);
                                        } else {
                                            if(commonJsNativeFragment!=null)
                                                commonJsNativeFragment.save2GmuConfig("left_item", headitem);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The button gets the decoded bitmap rather than the base64
                                    // string, together with badges, tag, title, action and the JSN
                                    // callback.
                                    if (finalIsRight2){
                                        if(commonJsNativeFragment!=null)
                                            commonJsNativeFragment.setRightNavButton( finalBadges,  finalTag, finalTitle,  finalIconBitmapData, finalAction, jsCallback);
                                    }else{
                                        if(commonJsNativeFragment!=null)
                                            commonJsNativeFragment.setLeftNavButton( finalBadges,  finalTag, finalTitle,  finalIconBitmapData, finalAction, jsCallback);

                                    }

                                }
                            }
                        });



            }
        } catch (Exception e) {
            // Any exception, including a failed cast of the JSNCallback value, ends here with code
            // 10004.
            e.printStackTrace();
            if (this.pluginCallback != null) {
                this.pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }



    /**
     * <pre>
     * 参数：{"position":"left|right"}
     * 返回:{"result":"success","info":{"errorcode":"","errormessage":""}}
     * </pre>
     * @param params
     */
    public void respondWithResult(org.json.JSONObject params) {
        // Reports success to both callbacks, then posts removal of one nav button and its saved
        // config. The side is chosen by "position", and the result is sent before the button is
        // cleared.
        try {

            org.json.JSONObject result = new org.json.JSONObject();
            result.put("result", "success");
            if(this.pluginCallback!=null) {
                this.pluginCallback.sendSuccessInfoJavascript(result);
            }
            // The jsCallback receives {"data":{"result":"success"}}, built with org.json and
            // converted to a fastjson object by re-parsing its text.
            if(this.jsCallback!=null){
                org.json.JSONObject orgData = new org.json.JSONObject();
                orgData.put("data", result);
                this.jsCallback.invoke(JSON.parseObject(orgData.toString()));
            }

            // Only "left", ignoring case, clears the left button; null params, a missing key or
            // any other value clears the right one.
            final boolean isRight;                      //默认设置到右边
            if (params != null && params.has("position")) {
                if ("left".equalsIgnoreCase(params.getString("position"))) {
                    isRight = false;
                } else {
                    isRight = true;
                }
            } else {
                isRight = true;
            }

            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            // Nothing is removed unless the page current at run time is a
                            // CommonJsNativeFragment.
                            if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof CommonJsNativeFragment) {
                                if (isRight) {
                                    ((CommonJsNativeFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).save2RemoveGmuConfig("right_item", null);
                                    ((CommonJsNativeFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).clearRightNavButton();
                                } else {
                                    ((CommonJsNativeFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).save2RemoveGmuConfig("left_item", null);
                                    ((CommonJsNativeFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).clearLeftNavButton();
                                }
                            }
                        }
                    });

        } catch (JSONException e) {
            // The plugin side gets code 10004, while jsCallback gets
            // {"info":{"errormessage":...,"errorcode":"10000"}}.
            e.printStackTrace();
            if (this.pluginCallback != null) {
                this.pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
            if(this.jsCallback != null){
                try {
                    org.json.JSONObject data = new org.json.JSONObject();
                    org.json.JSONObject info = new org.json.JSONObject();
                    info.put("errormessage", e.getMessage());
                    info.put("errorcode", "10000");
                    data.put("info", info);
                    this.jsCallback.invoke(JSONObject.parseObject(data.toString()));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        }
    }

    /**
     * Replaces any earlier stored callback, then clears a nav button through respondWithResult.
     * Unparseable params leave jsonParams null, so "{\"position\":\"left\"}" clears the left
     * button, while malformed text clears the right.
     */
    @JSMethod
    public void setResultCallback(String params,JSCallback callback){
        this.jsCallback = callback;
        org.json.JSONObject jsonParams = null;
        try {
            if(params!=null) {
                jsonParams = new org.json.JSONObject(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.respondWithResult(jsonParams);     //清除特定的按钮点击事件状态
    }

    /**
     * 设置头部背景颜色
     * 参数：{"color":"0x00ff00"}
     * 返回:{"result":"success","info":{"errorcode":"","errormessage":""}}
     * @param params
     */
    public void setNavBarColor(org.json.JSONObject params){
        // Sets the header background colour. An empty value is rejected with code 10002. A value
        // that Color.parseColor rejects is replaced with the configured navigation bar colour,
        // while an accepted value such as "#00ff00" is used as given.
        try {
            if (params != null && params.has("color")) {
                String color = params.getString("color").trim();
                try {
                    if (TextUtils.isEmpty(color)) {
                        if (this.pluginCallback != null) {
                            this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[color]不能为空或者是空格!");
                        }
                        return;
                    } else {
                        Color.parseColor(color);// 校验颜色格式，不合法时使用配置中的导航栏背景色
                    }
                } catch (Exception e) {
                    // The fallback reads the main config's navigation bar background colour;
                    // MIN_VALUE means it is not configured, so red is used and turned into a hex
                    // string.
                    int currentviewstylecolor = GmuManager.getInstance().getMainGmuConfig().getStyleColor("navigationbar", "backgroundColor");
                    if(currentviewstylecolor==Integer.MIN_VALUE){
                        currentviewstylecolor = Color.RED;
                    }
                    color = ColorUtils.ToHexEncoding(currentviewstylecolor);
                }

                if (color == null) {
                    this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[color]参数不能为空");
                    return;
                } else {

                    // Success is reported before the posted colour change has run.
                    org.json.JSONObject result = new org.json.JSONObject();
                    result.put("result", "success");
                    this.pluginCallback.sendSuccessInfoJavascript(result);
                    final String finalColor = color;
                    new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            // The color is applied on the main thread to whatever activity is
                            // current at that moment, when it is a PageBaseActivity.
                            public void run() {
                                // The colour is saved on the activity under "backgroundColor", not
                                // on the current fragment.
                                Object currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                                if (currentActivity instanceof PageBaseActivity) {
                                    ((PageBaseActivity) currentActivity).setHeaderColor(finalColor);
                                    ((PageBaseActivity) currentActivity).save2GmuConfig("backgroundColor", finalColor);
                                }
                            }
                        });

                    return;
                }
            } else {
                if (this.pluginCallback != null) {
                    this.pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[color]");
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reports any exception with code 10004.
            this.pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }



    /**
     * <pre>
     * 参数：{"title":"标题","subTitleData":{"title":"副标题"}}
     * 返回:{"result":"success","info":{"errorcode":"","errormessage":""}}
     * </pre>
     * @param params JSONObject
     */
    public void setTitleData(final org.json.JSONObject params) {
        // All checks and work run inside the posted runnable, so results arrive asynchronously. It
        // sets the title the same way updateHeader does, plus the subtitle text; icons are not
        // handled here.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    public void run() {

                        try {
                            if (params != null && params.has("title")) {
                                // Success is sent before any work, so a JSONException later sends
                                // a 10004 failure as well.
                                pluginCallback.sendSuccessInfoJavascript((org.json.JSONObject)null);
                                String title = params.getString("title");
                                saveGmuConfig("title", title);
                                PageManager pageManager = HybridCore.getInstance().getPageManager();
                                // The activity is found as the container of the current page
                                // rather than from the Weex context, so this also works when
                                // called from outside a Weex instance.
                                if ((pageManager.getContainerActivity(pageManager.getCurrentPage())) instanceof PageBaseActivity
                                        && pageManager.getCurrentPage() instanceof PageBaseFragment) {
                                    if (!((PageBaseFragment) pageManager.getCurrentPage()).isPreLoad())
                                        ((PageBaseFragment) pageManager.getCurrentPage()).setTitle(params.getString("title"));
                                    ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("title", params.getString("title"));
                                }

                                // Only the subtitle's "title" is used; the container activity is
                                // looked up again for this step.
                                if(params.has("subTitleData")){
                                    org.json.JSONObject subTitleData = params.getJSONObject("subTitleData");
                                    PageManager pageManager2 = HybridCore.getInstance().getPageManager();
                                    FragmentActivity activity =  pageManager2.getContainerActivity(pageManager2.getCurrentPage());
                                    if(subTitleData.has("title")){
                                        saveGmuConfig("subtitle", subTitleData.getString("title"));
                                        if(activity instanceof PageBaseActivity)
                                            ((PageBaseActivity)activity).getHeader().setSecondTitle(subTitleData.getString("title"));
                                    }
                                }

                            }else{
                                if (pluginCallback != null) {
                                    pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title]");
                                }
                            }

                        } catch (JSONException e) {
                            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }
                });
    }



    /**
     * <pre>
     * 参数：{"title":"标题","subtitle":"副标题"}
     * 返回:{"result":"success","info":{"errorcode":"","errormessage":""}}
     * </pre>
     * @param params JSONObject
     */
    public void setTitleAndSubtitle(org.json.JSONObject params) {
        // Both keys are required. The checks run in order, so missing title is reported first:
        // {"subtitle":"x"} gives 10001 [title], and {"title":"x"} gives 10001 [subtitle].
        try {
            String title = null;
            String subtitle = null;
            if (params != null && params.has("title") && params.has("subtitle")) {
                title = params.getString("title");
                subtitle = params.getString("subtitle");
            } else if (params == null || !params.has("title")) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title]");
                }
                return;

            } else if (!params.has("subtitle")) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[subtitle]");
                }
                return;
            }
            // Success is sent synchronously, before the posted header update runs.
            pluginCallback.sendSuccessInfoJavascript((org.json.JSONObject)null);
            final String finalSubtitle = subtitle;
            final String finalTitle = title;
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            // Both values are saved on the current page, then set directly on the
                            // container activity's header, with no preload check as the title
                            // paths above have.
                            PageManager pageManager = HybridCore.getInstance().getPageManager();
                            saveGmuConfig("title", finalTitle);
                            saveGmuConfig("subtitle", finalSubtitle);
                            FragmentActivity activity =  pageManager.getContainerActivity(pageManager.getCurrentPage());
                            if(activity instanceof PageBaseActivity) {
                                ((PageBaseActivity) activity).getHeader().setTitle(finalTitle);
                                ((PageBaseActivity) activity).getHeader().setSecondTitle(finalSubtitle);
                            }
                        }
                    });

        } catch (JSONException e) {
            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * <pre>
     * 设置搜索头部
     * 点击搜索时返回:{"result":"返回的数据","status":"click"}
     * </pre>
     * @param params JSONObject
     */
    public void setSearchHeader(final org.json.JSONObject params) {

        // Installs a custom search header on the container activity, stores the params on the
        // current page under "search", and registers searchCallback. No result is sent for the
        // setup itself; only later clicks report back.
        try {

            // The try only covers posting; failures inside the runnable happen on the main thread
            // and are not caught here.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            PageManager pageManager = HybridCore.getInstance().getPageManager();
                            FragmentActivity activity =  pageManager.getContainerActivity(pageManager.getCurrentPage());
                            if(activity instanceof PageBaseActivity){
                                ((PageBaseActivity)activity).initCustomSearchHeader(params);
                                if (pageManager.getCurrentPage() instanceof PageBaseFragment)
                                    ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("search", params);
                                else if (pageManager.getCurrentPage() instanceof PageBaseActivity)
                                    ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("search", params);
                                ((PageBaseActivity)activity).setSearchHeaderContentCallBack(searchCallback);

                            }

                        }
                    });

        } catch (Exception e) {
            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * 自定义搜索头部回调
     */
    ISearchHeaderCallBack searchCallback = new ISearchHeaderCallBack() {
        @Override
        public String searchOnClick(String result) {
            org.json.JSONObject data = new org.json.JSONObject();
            try {
                data.put("result",result);
                data.put("status","click");
                pluginCallback.sendSuccessInfoJavascript(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * 设置头部状态
     * 参数：{"show":true/false,"alpha":0~1,"statusBarStyle":"black"/"white","statusBarHidden":true/false}
     * 返回:{"result":"success","info":{"errorcode":"","errormessage":""}}
     * @param params
     */
    @JSMethod(uiThread = true)
    public void setHeaderStyle(final org.json.JSONObject params){

        // All checks run before anything is posted, so bad input gets an immediate failure code.
        // Valid input is then applied in a fixed order: show, alpha, statusBarHidden,
        // statusBarStyle. Success follows only once the runnable finishes.
        if(params==null){
            if (this.pluginCallback != null) {
                this.pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[show]");
            }
            return;
        }

        if (params.has("alpha")) {
            // optString renders a number such as 0.5 as "0.5", so only a missing-value string or
            // one of spaces fails here.
            if ((TextUtils.isEmpty(params.optString("alpha"))) || TextUtils.isEmpty(params.optString("alpha").trim())) {
                if (this.pluginCallback != null) {
                    this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[alpha]不能为空或空格");
                }
                return;
            }
        }
        if(params.has("statusBarHidden") && !params.isNull("statusBarHidden")){
            try {
                // Called only to check the type; the value is discarded, and a value such as 1
                // that is not a boolean throws and is reported as 10002.
                params.getBoolean("statusBarHidden");
            } catch (JSONException e) {
                if (this.pluginCallback != null) {
                    this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[statusBarHidden]");
                }
                return;
            }
        }

        if(params.has("statusBarStyle") && !params.isNull("statusBarStyle")){
            String statusBarTextColor = params.optString("statusBarStyle","");
            // The match is case-sensitive, so "Black" is rejected.
            if(TextUtils.isEmpty(statusBarTextColor) || !(statusBarTextColor.equals("black")||statusBarTextColor.equals("white"))){
                if (this.pluginCallback != null) {
                    this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[statusBarStyle]");
                }
                return;
            }
        }
        try {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            PageManager pageManager = HybridCore.getInstance().getPageManager();
                            FragmentActivity activity = pageManager.getContainerActivity(pageManager.getCurrentPage());
                            NavBarLayout header = null;
                            if(activity instanceof PageBaseActivity)
                                header = ((PageBaseActivity)activity).getHeader();
                            // Without a PageBaseActivity header the runnable stops here and no
                            // result is sent.
                            if(header == null) return;

                            if(params.has("show")) {
                                // Although named isHidden, this holds the "show" flag: true makes
                                // the header visible. A value optBoolean cannot read, such as
                                // "yes", becomes false and hides the header. The saved "show"
                                // equals this flag.
                                boolean isHidden = params.optBoolean("show");
                                if (isHidden) {
                                    // The placeholder view beside the header is shown or hidden
                                    // with it, so the two stay in step.
                                    header.setVisibility(View.VISIBLE);
                                    ((PageBaseActivity) activity).getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                                } else {
                                    header.setVisibility(View.GONE);
                                    ((PageBaseActivity) activity).getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                                }
                                if (pageManager.getCurrentPage() instanceof PageBaseFragment)
                                    ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("show", isHidden);
                                else if (pageManager.getCurrentPage() instanceof PageBaseActivity)
                                    ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("show", isHidden);

                            }

                            if(params.has("alpha")) {
                            	if(activity instanceof PageBaseActivity)
                            		header = ((PageBaseActivity)activity).getHeader();
                                if(header == null) return;
                                // Clamped to the range 0 to 1: 1.7 becomes 1.0, -0.2 becomes 0,
                                // and a non-numeric string gives NaN, which becomes 0.
                                double alpha = params.optDouble("alpha");
                                if(new Double(alpha).isNaN()) alpha = 0;
                                alpha = alpha>1.0?1.0:alpha;
                                alpha = alpha<0?0:alpha;
                                // Alpha is applied and saved only while the header is visible.
                                // Because "show" runs first, {"show":false,"alpha":0.5} hides the
                                // header and skips alpha entirely.
                                if(header.getVisibility() == View.VISIBLE){
                                	header.setAlpha((float)alpha);
                                	((PageBaseActivity) activity).getBaseLayout().getfillEmptyPostionView().setAlpha((float)alpha);
                                	// The status bar content fades with the header only when the
                                	// status bar colour is not black.
                                	if(((PageBaseActivity)activity).getBaseLayout().getStausBarColor() != Color.BLACK)
                                		((PageBaseActivity) activity).getBaseLayout().getStatusbarContent().setAlpha((float)alpha);
                                	// Saved as an integer from 0 to 255 in string form; 0.5
                                	// becomes (int)127.5, stored as "127".
                                	if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                                        ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("alpha", (int)(alpha*255) + "");
                                    }
                                    else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                                        ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("alpha", (int)(alpha*255) + "");
                                    }
                                }
                            }
            
                            // The current page is read once here and used for both status bar
                            // steps.
                            Object currentPage = pageManager.getCurrentPage();
                            
                            if(params.has("statusBarHidden") && !params.isNull("statusBarHidden")){
                                boolean statusBarHidden = params.optBoolean("statusBarHidden",false);
                                // For a fragment, the status bar is hidden through its activity
                                // only if that is a PageBaseActivity; otherwise neither the change
                                // nor the save happens.
                                if (currentPage instanceof PageBaseFragment) {
                                    if(((PageBaseFragment)currentPage).getActivity() instanceof PageBaseActivity){
                                        ((PageBaseActivity)((PageBaseFragment)currentPage).getActivity()).setStatusBarHidden(statusBarHidden);
                                        ((PageBaseFragment)currentPage).save2GmuConfig("statusBarHidden", statusBarHidden);
                                    }
                                } else if (currentPage instanceof PageBaseActivity) {
                                    ((PageBaseActivity) currentPage).setStatusBarHidden(statusBarHidden);
                                    ((PageBaseActivity) currentPage).save2GmuConfig("statusBarHidden", statusBarHidden);
                                }

                            }

                            // Any value other than exactly "black" or "white" leaves the status
                            // bar text colour alone.
                            if(params.has("statusBarStyle")) {
                                String statusBarTextColor = params.optString("statusBarStyle","");
                                if (currentPage instanceof PageBaseFragment) {
                                    if(statusBarTextColor.equals("black")){
                                        ((PageBaseFragment)currentPage).setStausBarTextColor(Color.BLACK);
                                        ((PageBaseFragment)currentPage).save2GmuConfig("statusBarStyle", "black");
                                    } else if(statusBarTextColor.equals("white")){
                                        ((PageBaseFragment)currentPage).setStausBarTextColor(Color.WHITE);
                                        ((PageBaseFragment)currentPage).save2GmuConfig("statusBarStyle", "white");
                                    }
                                } else if (currentPage instanceof PageBaseActivity) {
                                    if(statusBarTextColor.equals("black")){
                                        ((PageBaseActivity)currentPage).setStausBarTextColor(Color.BLACK);
                                        ((PageBaseActivity)currentPage).save2GmuConfig("statusBarStyle", "black");
                                    }
                                    else if(statusBarTextColor.equals("white")){
                                        ((PageBaseActivity)currentPage).setStausBarTextColor(Color.WHITE);
                                        ((PageBaseActivity)currentPage).save2GmuConfig("statusBarStyle", "white");
                                    }
                                }

                            }
                            // Sent only when the runnable reaches its end, after all requested
                            // changes.
                            if(pluginCallback!=null) {
                                pluginCallback.sendSuccessInfoJavascript((org.json.JSONObject)null);
                            }
                        }
                    });

        } catch (Exception e) {
            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }

    }


    /**
     * Runs the same alpha steps as setHeaderStyle on their own. A missing key gives 10001 and a
     * blank value 10002. Success is sent even when the header is hidden and alpha is skipped, but
     * not when there is no header.
     */
    @JSMethod(uiThread = true)
    public void setHeaderAlpha(final org.json.JSONObject params){
        if(params==null || !params.has("alpha")) {
            if (this.pluginCallback != null) {
                this.pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[alpha]");
            }
            return;
        }
        if (TextUtils.isEmpty(params.optString("alpha")) || TextUtils.isEmpty(params.optString("alpha").trim())) {
            if (this.pluginCallback != null) {
                this.pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[alpha]");
            }
            return;
        }

        try {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            // Always true here, because the key was checked before posting.
                            if(params.has("alpha")) {
                                PageManager pageManager = HybridCore.getInstance().getPageManager();
                                FragmentActivity activity = pageManager.getContainerActivity(pageManager.getCurrentPage());
                                NavBarLayout header = null;
                                if(activity instanceof PageBaseActivity)
                                    header = ((PageBaseActivity)activity).getHeader();
                                if(header == null) return;
                                // Same clamping as in setHeaderStyle: NaN becomes 0, and values
                                // are held between 0 and 1.
                                double alpha = params.optDouble("alpha");
                                if(new Double(alpha).isNaN()) alpha = 0;
                                alpha = alpha>1.0?1.0:alpha;
                                alpha = alpha<0?0:alpha;
                                if(header.getVisibility() == View.VISIBLE){
                                	header.setAlpha((float)alpha);
                                	((PageBaseActivity) activity).getBaseLayout().getfillEmptyPostionView().setAlpha((float)alpha);
                                	if(((PageBaseActivity)activity).getBaseLayout().getStausBarColor() != Color.BLACK)
                                		((PageBaseActivity) activity).getBaseLayout().getStatusbarContent().setAlpha((float)alpha);
                                	if (pageManager.getCurrentPage() instanceof PageBaseFragment) {
                                        ((PageBaseFragment) pageManager.getCurrentPage()).save2GmuConfig("alpha", (int)(alpha*255) + "");
                                    }
                                    else if (pageManager.getCurrentPage() instanceof PageBaseActivity) {
                                        ((PageBaseActivity) pageManager.getCurrentPage()).save2GmuConfig("alpha", (int)(alpha*255) + "");
                                    }
                                }
                            }

                            if(pluginCallback!=null) {
                                pluginCallback.sendSuccessInfoJavascript((org.json.JSONObject)null);
                            }
                        }
                    });

        } catch (Exception e) {
            // Catches only failures while posting; exceptions inside the runnable are not reported
            // here.
            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
        
    }

}
