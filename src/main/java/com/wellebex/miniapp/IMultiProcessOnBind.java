/*
 * Single-method callback, onBind, for implementers to run when a bind takes place.
 */
package com.wellebex.miniapp;

public  interface IMultiProcessOnBind {
    public void onBind();
}
