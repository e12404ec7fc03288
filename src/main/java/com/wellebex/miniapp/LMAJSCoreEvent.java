package com.wellebex.miniapp;

/** An event raised by mini-app JS (__base__.triggerEvent) for one page context, or for every page when not single-target. */
public class LMAJSCoreEvent {
    private String type;
    private String data;
    private LMAContext context;
    private LMAJSCoreObject source;
    private boolean singleTarget;
    private boolean handled;

    /** Every listener's interceptEvent is asked first; handleEvent runs only when none intercepted. */
    public interface IJSCoreEventListener {
        boolean interceptEvent(LMAJSCoreEvent event);

        void handleEvent(LMAJSCoreEvent event);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public LMAContext getContext() {
        return context;
    }

    public void setContext(LMAContext context) {
        this.context = context;
    }

    /** The JS value that raised the event (JavaScriptCore bridge), if any. */
    public LMAJSCoreObject getSource() {
        return source;
    }

    public void setSource(LMAJSCoreObject source) {
        this.source = source;
    }

    public boolean isSingleTarget() {
        return singleTarget;
    }

    public void setSingleTarget(boolean singleTarget) {
        this.singleTarget = singleTarget;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
