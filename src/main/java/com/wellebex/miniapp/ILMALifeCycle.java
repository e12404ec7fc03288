/*
 * Resume, pause and destroy callbacks for implementers to react to page lifecycle changes.
 */
package com.wellebex.miniapp;

public interface ILMALifeCycle {

    void onResume();

    void onPause();

    void onDestroy();
}
