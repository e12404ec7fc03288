/*
 * Builds a page fragment from a vertical layout: a 48dp navigation header sits above a frame that
 * holds whatever the subclass returns from onCreateContentView. onCreate reads the GMU config,
 * input params and page id from the arguments, using empty values when any is missing, and
 * registers the page with the page manager as hidden. onResume and onHiddenChanged then call
 * onVisible, which adds the page as shown, and onDestroy removes it. Header button clicks go to
 * overridable handlers, and both back and close ask the page manager to go back from this page.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the platform's page fragments: reads its GMU config, input params and page id from its
 * arguments, shows its own header above its content, and registers with the page manager while shown.
 */
public abstract class PageBaseFragment extends Fragment implements IHybridPage {
    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    protected String mPageId;
    protected String screenOrientationFromJSAPI;
    private NavBarLayout mHeader;
    private FrameLayout mContainer;
    /**
     * mIsPage starts true and the other two start false; this class only stores and returns these
     * flags through their accessors.
     */
    private boolean mCached, mIsPage = true, mPreLoad;

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void onInitPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments gets an empty bundle, so every lookup below falls
        // back to its default instead of failing on null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mGmuConfig = args.getParcelable(PageBaseActivity.BUNDLE_KEY_GMU_CONFIG);
        // A missing config is replaced by one built from null, so later calls such as
        // getNavigationBar never run on a null mGmuConfig.
        if (mGmuConfig == null) mGmuConfig = new GmuConfig(null);
        mInputParam = mGmuConfig.getInputParams() != null ? mGmuConfig.getInputParams() : new JSONObject();
        // Without a page id the class name is used, so instances of one class created without ids
        // share the same id.
        mPageId = args.getString(PageBaseActivity.BUNDLE_KEY_PAGE_ID, getClass().getName());
        // Registered as hidden at creation; it becomes a shown page only when onVisible runs.
        HybridCore.getInstance().getPageManager().addHiddenPage(mPageId, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        mHeader = new NavBarLayout(activity);
        // -1 is MATCH_PARENT, and the height is 48dp in pixels, e.g. 144 px at density 3.0.
        root.addView(mHeader, new LinearLayout.LayoutParams(-1, (int) (48 * getResources().getDisplayMetrics().density)));
        mContainer = new FrameLayout(activity);
        // Zero height with weight 1 gives the container all the height left under the header.
        root.addView(mContainer, new LinearLayout.LayoutParams(-1, 0, 1));
        JSONObject bar = mGmuConfig.getNavigationBar();
        // The header hides only when the bar config sets show to false; a missing key counts as
        // shown.
        if (bar != null && !bar.optBoolean("show", true)) mHeader.setVisibility(View.GONE);
        String title = bar != null ? bar.optString("title", null) : null;
        // The config's title wins, and the argument title is used only when the config gives none.
        if (title == null && getArguments() != null) title = getArguments().getString(PageBaseActivity.BUNDLE_KEY_GMU_TITLE);
        setTitle(title);
        // The back button starts hidden; callers can show it again through getHeader.
        mHeader.getBackBtn().setVisibility(View.GONE);
        mHeader.getBackBtn().setOnClickListener(this::onBackButtonClicked);
        mHeader.getLeftBtn1().setOnClickListener(this::onLeft1ButtonClicked);
        mHeader.getLeftBtn2().setOnClickListener(this::onLeft2ButtonClicked);
        mHeader.getRightBtn1().setOnClickListener(this::onRight1ButtonClicked);
        mHeader.getRightBtn2().setOnClickListener(this::onRight2ButtonClicked);
        View content = onCreateContentView(inflater, mContainer, savedInstanceState);
        // Added only when the subclass has not already attached the view itself, since adding a
        // view that has a parent throws.
        if (content != null && content.getParent() == null) mContainer.addView(content);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so subclasses find the header and content already built.
        onInitPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that resumes while hidden is not registered as shown; onHiddenChanged does
        // that once it is shown.
        if (!isHidden()) onVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) onInVisible();
        else onVisible();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the page manager before the superclass tears the fragment down.
        HybridCore.getInstance().getPageManager().removePage(this);
        super.onDestroy();
    }

    /** The page is shown: it becomes the current page. */
    public void onVisible() {
        // Runs on every resume while shown and on every un-hide, so addPage can receive the same
        // page more than once.
        HybridCore.getInstance().getPageManager().addPage(this);
    }

    public void onInVisible() {
    }

    public boolean isPageVisible() {
        // True only while resumed and not hidden.
        return isResumed() && !isHidden();
    }

    public View findViewById(int id) {
        // Returns null before onCreateView and after the view is destroyed.
        return getView() == null ? null : getView().findViewById(id);
    }

    public NavBarLayout getHeader() {
        return mHeader;
    }

    public ViewGroup getContainer() {
        return mContainer;
    }

    public void setTitle(String title) {
        if (mHeader != null) mHeader.setTitle(title);
    }

    public void save2GmuConfig(String key, Object value) {
        // Stores the updated navigation bar JSON under "navigationbar"; this class reads the bar
        // config only in onCreateView, so the header here reflects it on the next view build.
        mGmuConfig.setValue("navigationbar", PageBaseActivity.put(mGmuConfig.getNavigationBar(), key, value));
    }

    public void save2RemoveGmuConfig(String key, Object value) {
        // Removes key from the navigation bar JSON in place; when there is no bar it does nothing.
        if (mGmuConfig.getNavigationBar() != null) mGmuConfig.getNavigationBar().remove(key);
    }

    public void setStatusBarHidden(boolean hidden) {
        // Does nothing when the fragment is detached or hosted by an activity other than a
        // PageBaseActivity.
        if (getActivity() instanceof PageBaseActivity) ((PageBaseActivity) getActivity()).setStatusBarHidden(hidden);
    }

    public void setStausBarTextColor(int color) {
        if (getActivity() instanceof PageBaseActivity) ((PageBaseActivity) getActivity()).setStausBarTextColor(color);
    }

    public JSONObject getGMUInputParam() {
        return mInputParam;
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String id) {
        mPageId = id;
    }

    /**
     * The default handles no action and answers null; subclasses override it to answer messages.
     */
    public Object onMessage(String action, Object obj) {
        return null;
    }

    public void onLeft1ButtonClicked(View btn) {
    }

    public void onLeft2ButtonClicked(View btn) {
    }

    public void onRight1ButtonClicked(View btn) {
    }

    public void onRight2ButtonClicked(View btn) {
    }

    public void onBackButtonClicked(View btn) {
        // Asks the page manager to go back from this page, the same call that close makes.
        HybridCore.getInstance().getPageManager().back(this);
    }

    public boolean isCached() {
        return mCached;
    }

    public void setCached(boolean cached) {
        mCached = cached;
    }

    public void setIsPage(boolean b) {
        mIsPage = b;
    }

    public boolean isPage() {
        return mIsPage;
    }

    public boolean isPreLoad() {
        return mPreLoad;
    }

    public void setPreLoad(boolean b) {
        mPreLoad = b;
    }

    public boolean isEnableAnimation() {
        return true;
    }

    public Map<String, String> outputParams() {
        return null;
    }

    public void refreshPage() {
    }

    public void close() {
        HybridCore.getInstance().getPageManager().back(this);
    }

    public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
    }
}
