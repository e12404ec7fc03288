/*
 * A menu view that can be hidden and attached to a given Activity.
 */
package com.wellebex.miniapp;

import android.app.Activity;

public interface ILMAMenuView {

    void hide();
    void attachActivity(final Activity activity);
}
