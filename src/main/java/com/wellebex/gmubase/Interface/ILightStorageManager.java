package com.wellebex.gmubase.Interface;

import java.util.Map;

/**
 * The platform's local store: preview log groups with their log entries and runtime samples, and
 * values kept by scope. Lists come back as JSONArrays of JSONObjects.
 */
public interface ILightStorageManager {
    enum Scope_type {Component_global}

    /** Opens a log group; returns its previewId. */
    String saveLogGroup(String url, String rtExtend, String runTime);

    void saveLog(String previewId, String type, String state, String display, String extend);

    void saveRuntime(String previewId, double fps, int cpu, int pss);

    /** [{previewId, url, rtExtend, runTime}], newest first. */
    Object getAllLogGroup();

    /** [{previewId, type, state, display, extend, time}] in the order saved. */
    Object getLogsByGroupId(String previewId);

    /** [{previewId, fps, cpu, pss, time}] in the order saved. */
    Object getRuntimesByGroupId(String previewId);

    /** {fps, cpu, pss} of the latest sample, or null. */
    Object getLastRuntime();

    void deleteLogGroup(String previewId);

    void deleteAllLogGroup();

    void insertAll4global(Map<String, Object> values);
}
