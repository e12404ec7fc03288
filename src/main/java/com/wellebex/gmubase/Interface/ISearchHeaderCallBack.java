package com.wellebex.gmubase.Interface;

/** Told the text of the page's search header when its search is pressed. */
public interface ISearchHeaderCallBack {
    String searchOnClick(String result);
}
