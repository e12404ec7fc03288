package com.wellebex.gmubase.Interface;

/** Records the log lines of the page being previewed (registered with HybridCore by the preview). */
public abstract class IAppPreviewLogManager {
    public abstract void saveLog(String type, String state, String displayContent, String extend);
}
