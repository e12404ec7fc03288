package com.wellebex.miniapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service bound with action "com.wellebex.miniapp.multi": keeps the open pages and container
 * activities of each mini app, and forgets them all when a mini app closes.
 */
public class LMAMultiProcessService extends Service {
    static final Map<String, List<String>> pages = new HashMap<>();

    private final HSMultiProcessJSAPI.Stub binder = new HSMultiProcessJSAPI.Stub() {
        public void addPage(String key, String page) {
            synchronized (pages) {
                if (!pages.containsKey(key)) pages.put(key, new ArrayList<String>());
                pages.get(key).add(page);
            }
        }

        public void removePage(String key, String page) {
            synchronized (pages) {
                if (pages.containsKey(key)) pages.get(key).remove(page);
            }
        }

        public void onPagePause() {
            // a paused page stays open: nothing changes
        }

        public void notifyClose() {
            synchronized (pages) {
                pages.clear();
            }
        }

        public void registerActivity(String key, String activity) {
            addPage(key, activity);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
