package com.wellebex.setting.activity;

/** The request types of RequestAPI's answers (Message.what). */
public class NetWorkConstant {
    public static final int HSN_REQUEST_TYPE_WEB_INFO = 1001;
    public static final int HSN_REQUEST_TYPE_QUOTE_SITE = 1002;
}
