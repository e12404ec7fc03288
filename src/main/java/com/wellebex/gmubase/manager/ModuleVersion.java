package com.wellebex.gmubase.manager;

/** The version of the mini-app engine, reported to mini apps as SDKVersion. */
public class ModuleVersion {
    public static final String version = "1.0.0";
}
