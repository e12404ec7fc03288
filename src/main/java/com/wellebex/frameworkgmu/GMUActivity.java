/*
 * Builds a bottom tab bar from the page's descriptor and, when a tab is checked, opens that tab's
 * GMU page through GmuManager into this activity's content area. onInitPage fills mGmuBundles with
 * one bundle per tab and adds one button per bundle in the same order. That is why a button's
 * position in the bar is its index into mGmuBundles, which beforeTabChange relies on. Tab
 * selections reported to this activity are passed on to whichever page registered a callback.
 */
package com.wellebex.frameworkgmu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A container of GMU pages: one tab per entry of the descriptor's config.tabs ({title, gmu}), or, when
 * opened for a single fragment page, that page alone. Each tab's page is opened into the content with
 * the page id "<class>.<title><index>".
 */
public class GMUActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback {
    /**
     * One bundle per tab, holding its title and GMU route, or the intent extras when there is no
     * tab list.
     */
    public Bundle[] mGmuBundles;
    protected TabBarGroup mTabBarGroup;
    private FragmentGroup.ITabBarCallback mPageTabBarCallback;

    @Override
    protected void onSetContentView(Context context, ViewGroup content) {
    }

    @Override
    protected void onInitPage() {
        // With no config or no tabs array, the activity hosts the single page it was opened with
        // and hides its header.
        JSONArray tabs = mGmuConfig.getConfig() == null ? null : mGmuConfig.getConfig().optJSONArray("tabs");
        if (tabs == null) {
            mGmuBundles = new Bundle[]{getIntent().getExtras()};
            getHeader().setVisibility(View.GONE);
        } else {
            mGmuBundles = new Bundle[tabs.length()];
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.optJSONObject(i);
                mGmuBundles[i] = new Bundle();
                mGmuBundles[i].putString(BUNDLE_KEY_GMU_TITLE, tab.optString("title"));
                mGmuBundles[i].putString(GmuManager.BUNDLE_KEY_GMU_URL, tab.optString("gmu"));
            }
        }
        mTabBarGroup = new TabBarGroup(this);
        mTabBarGroup.setOnCheckedChangeListener(this);
        for (Bundle bundle : mGmuBundles) {
            TabBarButton button = new TabBarButton(this);
            button.setId(View.generateViewId());
            button.setText(bundle.getString(BUNDLE_KEY_GMU_TITLE));
            // Width 0 with weight 1 splits the footer equally, so with three tabs each button gets
            // a third.
            mTabBarGroup.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        mLayout.getFooter().addView(mTabBarGroup);
        // The bar is shown only for two or more tabs; a single page has no visible bar.
        mLayout.getFooter().setVisibility(mGmuBundles.length > 1 ? View.VISIBLE : View.GONE);
        // An empty tabs array leaves no tab selected.
        if (mGmuBundles.length > 0) mTabBarGroup.setChecked(0);
    }

    @Override
    public boolean beforeTabChange(int beforeId, int intoId) {
        // Turns the button id back into a position, which matches the bundle order built in
        // onInitPage.
        int index = mTabBarGroup.indexOfChild(mTabBarGroup.findViewById(intoId));
        Bundle bundle = mGmuBundles[index];
        // Adding the index keeps tabs with the same title apart. For example, title "Home" at
        // index 0 gives "<class name>.Home0", where the class name is the runtime class.
        String pageId = getClass().getName() + "." + bundle.getString(BUNDLE_KEY_GMU_TITLE) + index;
        JSONObject params = new JSONObject();
        try {
            // Only the single-page bundle from the intent carries the config key, so it reuses
            // this page's input parameters as a parsed copy; tab bundles start from an empty
            // object.
            if (bundle.containsKey(BUNDLE_KEY_GMU_CONFIG)) params = new JSONObject(mInputParam.toString());
            // A non-zero containerId with an Activity context makes GmuManager put a fragment page
            // into this content view instead of starting an activity.
            params.put("containerId", mLayout.getContent().getId());
        } catch (Exception ignored) {
        }
        // openGmu gives 0 on success and -1 on failure, so this returns true exactly when the page
        // did not open.
        return GmuManager.getInstance().openGmu(this, bundle.getString(GmuManager.BUNDLE_KEY_GMU_URL), pageId, params, bundle) != 0;
    }

    /** The shown page hears which tab gets selected. */
    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
        mPageTabBarCallback = callback;
    }

    @Override
    public void onTabBarItemSelected(int index) {
        // With no registered page, the selection is dropped.
        if (mPageTabBarCallback != null) mPageTabBarCallback.onTabBarItemSelected(index);
    }
}
