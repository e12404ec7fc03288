/*
 * Holds the app's settings in one lazily made singleton: four ParamConfig stores backed by the
 * SharedPreferences files param_config, app_config, user_config and runtime_config, plus the trade
 * sessions and a TradeConfig view over them. Every store reads through the context from
 * HybridCore, so that context must be ready before any value is read. The trade login adds
 * sessions through SessionManager. TradeConfig reads its current session from that same manager.
 */
package com.wellebex.common.config;

import android.content.Context;
import android.text.TextUtils;

import com.wellebex.common.model.Session;
import com.wellebex.common.utils.DeviceUuidFactory;
import com.wellebex.gmubase.manager.HybridCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's settings: params (defaults in assets www/qinglight_servers.json and config/param_config.json),
 * the app config, the user's settings, runtime values, and the trade sessions.
 */
public class HsConfiguration {
    private static HsConfiguration sInstance;
    /**
     * The param store falls back to two asset files, the second winning on shared keys; the app
     * store has no asset defaults, so an unset key returns null.
     */
    private final ParamConfig paramConfig = new ParamConfig("param_config", "www/qinglight_servers.json", "config/param_config.json");
    private final ParamConfig appConfig = new ParamConfig("app_config");
    private final UserConfig userConfig = new UserConfig();
    private final RuntimeConfig runtimeConfig = new RuntimeConfig();
    private final SessionManager sessionManager = new SessionManager();
    private final TradeConfig tradeConfig = new TradeConfig();

    /**
     * Synchronized so two concurrent first calls still create a single instance.
     */
    public static synchronized HsConfiguration getInstance() {
        if (sInstance == null) sInstance = new HsConfiguration();
        return sInstance;
    }

    public Context getContext() {
        return HybridCore.getInstance().getContext();
    }

    public ParamConfig getParamConfig() {
        return paramConfig;
    }

    public ParamConfig getAppConfig() {
        return appConfig;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public TradeConfig getTradeConfig() {
        return tradeConfig;
    }

    public static class UserConfig extends ParamConfig {
        UserConfig() {
            super("user_config");
        }

        public boolean hasMobile() {
            // A null or empty mobile counts as none.
            return !TextUtils.isEmpty(getMobile());
        }

        public String getMobile() {
            return getConfig("mobile");
        }

        public String getOpenId() {
            return getConfig("open_id");
        }

        /** Light configs are read from local files instead of their server. */
        public boolean useLocalLightConfig() {
            // On only for the text "true" or "1"; any other value or no value is off.
            return isEnabled("use_local_light_config");
        }

        public boolean isSwitchOn(String key) {
            return isEnabled(key);
        }
    }

    public static class RuntimeConfig extends ParamConfig {
        RuntimeConfig() {
            super("runtime_config");
        }

        /** The device's id (no phone identifiers are read). */
        public String getImei() {
            return DeviceUuidFactory.getInstance(HsConfiguration.getInstance().getContext()).getDeviceUuid();
        }

        public String getValue(String key) {
            return getConfig(key);
        }

        public void setValue(String key, String value) {
            // Written with apply: the file is saved in the background, but later getConfig calls
            // see the new value at once.
            put(key, value);
        }
    }

    /** The trade sessions: the trade login adds each account's session; the last added is the current one. */
    public static class SessionManager {
        /**
         * Copy-on-write, so callers can iterate getSessions while a login adds a session without a
         * ConcurrentModificationException.
         */
        private final List<Session> sessions = new CopyOnWriteArrayList<>();
        private Session currentSession;

        public void addSession(Session session) {
            sessions.add(session);
            // A later login replaces the current session; earlier ones stay in the list, since
            // this class has no remove.
            currentSession = session;
        }

        public boolean isTradeLogin() {
            // True from the first addSession on, because nothing here resets currentSession.
            return currentSession != null;
        }

        public Session getCurrentSession() {
            return currentSession;
        }

        public List<Session> getSessions() {
            return sessions;
        }
    }

    /**
     * Non-static, so it reads this instance's sessionManager and paramConfig.
     */
    public class TradeConfig {
        public Session getCurrentSession() {
            return sessionManager.getCurrentSession();
        }

        /** The kind of trading the app does (param "trade_type", e.g. "future"). */
        public String getTradeType() {
            String type = paramConfig.getConfig("trade_type");
            // An unset trade_type gives "", so callers can compare it without a null check.
            return type == null ? "" : type;
        }
    }
}
