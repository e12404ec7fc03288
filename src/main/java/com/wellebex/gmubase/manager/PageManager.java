package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.wellebex.gmubase.widget.IHybridPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the open pages (activities and fragments implementing IHybridPage) in the order they opened,
 * the hidden pages kept by their page id (tab pages), and the history of visited page ids.
 */
public class PageManager {
    protected final ArrayList<Object> mPages = new ArrayList<>();
    protected final Map<String, Object> mHiddenPages = new HashMap<>();
    private final List<String> mHistory = new ArrayList<>();
    private int mNewAppBase = -1;

    public void addPage(Object page) {
        mPages.remove(page);
        mPages.add(page);
        if (page instanceof IHybridPage && ((IHybridPage) page).getPageId() != null) {
            mHistory.add(((IHybridPage) page).getPageId());
        }
    }

    public void addHiddenPage(String pageId, Object page) {
        mHiddenPages.put(pageId, page);
    }

    public Object removeHiddenPage(String pageId) {
        return mHiddenPages.remove(pageId);
    }

    public void removePage(Object page) {
        mPages.remove(page);
    }

    public int getPageCount() {
        return mPages.size();
    }

    public Object getPageAt(int index) {
        return index >= 0 && index < mPages.size() ? mPages.get(index) : null;
    }

    public Object getCurrentPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    public Object getPage(String pageId) {
        if (mHiddenPages.containsKey(pageId)) return mHiddenPages.get(pageId);
        for (Object page : mPages) {
            if (page instanceof IHybridPage && pageId != null && pageId.equals(((IHybridPage) page).getPageId())) return page;
        }
        return null;
    }

    public FragmentActivity getContainerActivity(Object page) {
        Object activity = page instanceof Fragment ? ((Fragment) page).getActivity() : page;
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    public FragmentActivity getCurrentActivity() {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            FragmentActivity activity = getContainerActivity(mPages.get(i));
            if (activity != null && !activity.isFinishing()) return activity;
        }
        Activity current = HybridCore.getInstance().getCurrentActivity();
        return current instanceof FragmentActivity ? (FragmentActivity) current : null;
    }

    public List<String> getHistory() {
        return mHistory;
    }

    public boolean canGoBack() {
        return mPages.size() > 1;
    }

    /** Tells the current page that the back key is about to be handled. */
    public void preBackBtnPressed() {
        Object page = getCurrentPage();
        if (page instanceof IHybridPage) ((IHybridPage) page).onMessage("preBackBtnPressed", null);
    }

    /** Closes up to {@code count} pages above the first one. */
    public void backForward(int count) {
        for (int i = 0; i < count && mPages.size() > 1; i++) back(mPages.remove(mPages.size() - 1));
    }

    public void back() {
        back(getCurrentPage());
    }

    /** The current page's back button was pressed: the page handles it as its own back button. */
    public void backButtonClick() {
        Object page = getCurrentPage();
        if (page instanceof IHybridPage) ((IHybridPage) page).onBackButtonClicked(null);
        else back();
    }

    /** Closes the top {@code count} pages. */
    public void back(int count) {
        for (int i = 0; i < count && !mPages.isEmpty(); i++) back(mPages.remove(mPages.size() - 1));
    }

    /** Closes the page (a fragment with its activity); one already closing is left to close. */
    public void back(Object page) {
        if (page instanceof Fragment) {
            Fragment fragment = (Fragment) page;
            removePage(fragment);
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) fragment.getActivity().finish();
        } else if (page instanceof Activity && !((Activity) page).isFinishing()) {
            ((Activity) page).finish();
        }
    }

    /** Marks where a previewed app's pages begin: exitNewAppStatus closes every page opened after it. */
    public void entryNewAppStatus(int status) {
        mNewAppBase = mPages.size();
    }

    public void exitNewAppStatus() {
        if (mNewAppBase < 0) return;
        while (mPages.size() > mNewAppBase) back(mPages.remove(mPages.size() - 1));
        mNewAppBase = -1;
    }
}
