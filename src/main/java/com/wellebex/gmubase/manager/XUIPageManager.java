package com.wellebex.gmubase.manager;

/**
 * The page stack of one mini app (XUI mode), kept by HybridCore under the mini app's key.
 */
public class XUIPageManager extends PageManager {

    /** Closes every page of the mini app. */
    public void clearAllPages() {
        for (Object page : new java.util.ArrayList<>(mPages)) back(page);
        mPages.clear();
        mHiddenPages.clear();
    }

    /** Closes up to {@code count} pages above the first one (the mini app's container); its own tab pages only leave the stack. */
    public void backForward(int count) {
        for (int i = 0; i < count && mPages.size() > 1; i++) {
            Object page = mPages.remove(mPages.size() - 1);
            if (getContainerActivity(page) != getContainerActivity(mPages.get(0))) back(page);
        }
    }
}
