/*
 * Six string fields describe the terminal, each written only through its own setter; no field has
 * a default, so any setter not called leaves its field null.
 */
package com.wellebex.quote.kline;

/** The terminal's description sent with trade-server requests (as JSON). */
public class OpStation {
    /**
     * The setters store values as given, with no checks or trimming, so null or empty strings pass
     * through unchanged.
     */
    private String imei_code;
    private String mobile_uuid;
    private String terminal_device;
    private String terminal_os;
    private String terminal_platform;
    private String token;

    public void setImei_code(String imei_code) {
        this.imei_code = imei_code;
    }

    public void setMobile_uuid(String mobile_uuid) {
        this.mobile_uuid = mobile_uuid;
    }

    public void setTerminal_device(String terminal_device) {
        this.terminal_device = terminal_device;
    }

    public void setTerminal_os(String terminal_os) {
        this.terminal_os = terminal_os;
    }

    public void setTerminal_platform(String terminal_platform) {
        this.terminal_platform = terminal_platform;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
