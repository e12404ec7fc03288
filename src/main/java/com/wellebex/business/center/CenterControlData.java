package com.wellebex.business.center;

/** A page jump: its event address, whether it needs a login, and its label. */
public class CenterControlData {
    private String evt;
    private String needLogin;
    private String text;

    public String getEvt() {
        return evt;
    }

    public void setEvt(String evt) {
        this.evt = evt;
    }

    public String getNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(String needLogin) {
        this.needLogin = needLogin;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
