/*
 * Reads and rewrites the self-stock group as a whole JSON list in shared preferences; each change
 * loads the list, edits it and saves it, and synchronized keeps those steps from interleaving
 * within the process.
 */
package com.wellebex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.model.StockInfoNew;

import java.util.ArrayList;
import java.util.Iterator;

/** The user's stock groups, kept by the app (prefs "my_stock": group name -> JSON list); the self-stock group is "我的自选". */
public class MyStockTool {
    private static final String SELF_GROUP = "我的自选";

    private static SharedPreferences prefs() {
        return HsConfiguration.getInstance().getContext().getSharedPreferences("my_stock", Context.MODE_PRIVATE);
    }

    public static synchronized ArrayList<StockInfoNew> getStocksOfGroup(String group) {
        ArrayList<StockInfoNew> list = new Gson().fromJson(prefs().getString(group, "[]"), new TypeToken<ArrayList<StockInfoNew>>() {
        }.getType());
        // A missing group reads as "[]"; Gson returns null for a stored "null", so an empty list
        // is returned then too.
        return list == null ? new ArrayList<StockInfoNew>() : list;
    }

    public static synchronized void addSelfStock(StockInfoNew stock) {
        ArrayList<StockInfoNew> list = getStocksOfGroup(SELF_GROUP);
        // No duplicate check: adding the same code twice stores it twice.
        list.add(stock);
        prefs().edit().putString(SELF_GROUP, new Gson().toJson(list)).apply();
    }

    public static synchronized void removeSelfStock(String code) {
        ArrayList<StockInfoNew> list = getStocksOfGroup(SELF_GROUP);
        for (Iterator<StockInfoNew> it = list.iterator(); it.hasNext(); ) {
            // Removes every entry with that code, not just the first.
            if (it.next().getCode().equals(code)) it.remove();
        }
        // apply writes to disk in the background, but the in-memory prefs already hold the new
        // list for the next read.
        prefs().edit().putString(SELF_GROUP, new Gson().toJson(list)).apply();
    }
}
