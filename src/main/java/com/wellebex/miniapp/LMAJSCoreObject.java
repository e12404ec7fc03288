package com.wellebex.miniapp;

/** A JavaScriptCore value held by LMAJSCoreBridge through its native reference. */
public class LMAJSCoreObject {
    long ref;
}
