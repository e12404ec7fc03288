package com.wellebex.gmubase.manager;

/**
 * The logged-in user, kept in AppConfig: is_login ("true" while logged in), user_id, user_token,
 * user_mobile, user_photo_url, user_nickname. The login page writes them.
 */
public class UserManager {
    private static final String[] KEYS = {"is_login", "user_id", "user_token", "user_mobile", "user_photo_url", "user_nickname"};

    public static boolean userHasLogin() {
        return "true".equals(AppConfig.getConfig("is_login"));
    }

    public static String getUid() {
        return AppConfig.getConfig("user_id");
    }

    public static String getToken() {
        return AppConfig.getConfig("user_token");
    }

    public static String getMobile() {
        return AppConfig.getConfig("user_mobile");
    }

    public static String getPhotoURL() {
        return AppConfig.getConfig("user_photo_url");
    }

    public static String getNickname() {
        return AppConfig.getConfig("user_nickname");
    }

    /** Stores the nickname locally; {@code remote} tells that the server already has it. */
    public static void setNickname(String nickname, boolean remote) {
        AppConfig.setConfig("user_nickname", nickname);
    }

    public static void userLogout() {
        clearAll();
    }

    /** Forgets the user and everything kept for it. */
    public static void clearAll() {
        for (String key : KEYS) AppConfig.deleteConfig(key);
    }
}
