/*
 * Builds the mini-app menu panel for a page activity and shows it as a popup sized to the screen
 * orientation. attachActivity runs two separately guarded stages. The first inflates the portrait
 * or landscape layout and wires the about, back-to-home and cancel items. The second wraps the
 * finished view in a MenuPopupWindow anchored to the page's base layout. The activity, page,
 * menuView and popupWindow fields carry state between the stages and hide().
 */
package com.wellebex.miniapp;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.utils.LogUtils;

/**
 * Builds the menu and shows it as a popup in attachActivity. hide() only dismisses and drops that
 * popup.
 */
public class LMADefaultMenuView implements ILMAMenuView {
    private Activity activity;


    ILMAPage page;
    private MenuPopupWindow popupWindow;

    /**
     * Assigned only after every item is built, so a failure while building leaves the earlier
     * view, or null, in place.
     */
    private View menuView = null;

    @Override
    public void attachActivity(Activity activity) {
        // Activities that are not an ILMAPage get no menu at all; the cast below relies on this
        // check.
        if (!(activity instanceof ILMAPage))
            return;

        this.activity = activity;
        this.page = (ILMAPage) activity;

        try {
            if (page != null && page.getContext() != null) {


                DisplayMetrics dm = new DisplayMetrics();
                this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int ScreenWidth = dm.widthPixels;
                int ScreenHeight = dm.heightPixels;
                float density = activity.getResources().getDisplayMetrics().density;


                View contentView;

                //竖屏
                if (ScreenHeight > ScreenWidth) {
                    contentView = View.inflate(page.getContext(), R.layout.hlma_menu_layout, null);
                }else{
                    //横屏

                    contentView = View.inflate(page.getContext(), R.layout.hlma_menu_layout_landscape, null);

                    LinearLayout layout_menu_root = (LinearLayout) contentView.findViewById(R.id.hlma_menu_root);
                    // The landscape panel takes half the width and full height; a 2400-pixel-wide
                    // screen gives 1200 pixels. The same params go onto contentView so the popup
                    // stage can read them back.
                    LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams(ScreenWidth / 2, LinearLayout.LayoutParams.MATCH_PARENT);
                    layout_menu_root.setLayoutParams(menuLayoutParams);
                    contentView.setLayoutParams(menuLayoutParams);


                }

                LinearLayout layout_menu_items = (LinearLayout) contentView.findViewById(R.id.hlma_menu_content);


                final LMAMenuItem menu_about = new LMAMenuItem(page.getContext());
                menu_about.getIconView().setImageResource(R.drawable.hlma_icon_menu_about);
                menu_about.getTitleView().setText("关于");
                layout_menu_items.addView(menu_about);
                menu_about.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        page.hideMenu();
                        GmuManager.getInstance().openGmu(page.getContext(), "gmu://miniapp_about");
                    }
                });

                // Back-to-home starts gray and inactive and is enabled and clickable only for
                // LMAActivity pages.
                LMAMenuItem menu_backtop = new LMAMenuItem(page.getContext());
                menu_backtop.getIconView().setImageResource(R.drawable.hlma_icon_menu_backtop_gray);
                menu_backtop.getTitleView().setText("返回首页");
                menu_backtop.setActive(false);
                layout_menu_items.addView(menu_backtop);

                if (page instanceof LMAActivity) {
                    menu_backtop.getIconView().setImageResource(R.drawable.hlma_icon_menu_backtop);
                    menu_backtop.setActive(true);
                    menu_backtop.getItemView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String miniAppKey = page.getMiniAppKey();
                            if (!TextUtils.isEmpty(miniAppKey)) {
                                // The page manager registered under this page's mini-app key
                                // receives backForward(999); without a key or a manager the tap
                                // does nothing.
                                XUIPageManager xuiPageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(miniAppKey);
                                if (xuiPageManager != null)
                                    xuiPageManager.backForward(999);
                            }
                        }
                    });
                }


                // Cancel, like the about item, closes through page.hideMenu() rather than the
                // popup directly.
                TextView menu_cancel = (TextView) contentView.findViewById(R.id.hlma_menu_cancel);
                menu_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        page.hideMenu();
                    }
                });

                // 菜单全部创建完成后再替换
                menuView = contentView;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try {

            DisplayMetrics dm = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int ScreenWidth = dm.widthPixels;
            int ScreenHeight = dm.heightPixels;

            if (ScreenHeight > ScreenWidth) {
                //竖屏

                popupWindow = new MenuPopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, null);
                this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });

                this.popupWindow.setAnimationStyle(R.style.hlma_anim_menu);
                this.popupWindow.setFocusable(true);
                this.popupWindow.setOutsideTouchable(true);
                // A background drawable together with outside-touchable lets taps outside the
                // popup dismiss it, and focusable lets it receive key events such as Back.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                popupWindow.update();

                // Portrait: a full-width sheet at the bottom of the base layout.
                popupWindow.showAtLocation(page.getBaseLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            }else {
                //横屏

                if (menuView.getLayoutParams()!=null) {
                    popupWindow = new MenuPopupWindow(menuView, null);
                    //一定要设置进去
                    popupWindow.setHeight(menuView.getLayoutParams().height);
                    popupWindow.setWidth(menuView.getLayoutParams().width);
                }else {
                        popupWindow = new MenuPopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, null);
                    }

                this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });

                this.popupWindow.setAnimationStyle(R.style.hlma_anim_menu_landscape);
                this.popupWindow.setFocusable(true);
                this.popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                popupWindow.update();

                // Landscape: pinned to the end edge and centered vertically.
                popupWindow.showAtLocation(page.getBaseLayout(), Gravity.CENTER_VERTICAL|Gravity.END, 0, 0);

            }
        }catch (Exception e){
            // In landscape a null menuView from a failed build stage throws above; the exception
            // is logged and no popup is shown.
            LogUtils.e("LMASplashActivity", "Menu show error" + (e.getMessage() != null ? e.getMessage() : ""));
        }


    }

    @Override
    public void hide() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Clearing the reference makes repeated hide calls no-ops and forces attachActivity to
            // create a new popup.
            popupWindow = null;
        }
    }




}
