/*
 * Carries one EventBus event: an action name and an untyped payload, either of which may be null.
 * A receiver tells events apart by action and casts getData to the type the sender stored.
 */
package com.wellebex.common.event;

/** An EventBus event: an action name and its data. */
public class EventAction {
    private String action;
    private Object data;

    public EventAction() {
    }

    public EventAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
