package com.wellebex.lightview.base.constant;

/**
 * The servers the app talks to, set as it starts from assets/www/qinglight_servers.json.
 */
public class Consts {
    /** The portal/user server, ending in "/". */
    public static String SERVICE_BASE_URL;
    /** The file server, ending in "/". */
    public static String BASE_URL_CACHE;
    /** The login page. */
    public static String PAGE_URL_CACHE;
    /** The host of the platform's own web pages. */
    public static String FALLBACK_HOST_URL;
    /** The domain the user cookies are set on. */
    public static String DOMAIN_SUFFIX;

    public static void setServerUrls(String serverPath, String loginUrl, String userCookieServerDomain, String basicAppUrl) {
        SERVICE_BASE_URL = serverPath;
        BASE_URL_CACHE = serverPath;
        PAGE_URL_CACHE = loginUrl;
        DOMAIN_SUFFIX = userCookieServerDomain;
        FALLBACK_HOST_URL = basicAppUrl;
    }
}
