/*
 * Keeps preview logs and a key-value config in one SQLite database of four tables. saveLogGroup
 * makes a random previewId that links a group row to the log and runtime rows written later under
 * the same id, and all three are deleted together. Config rows are keyed by scope and key, so
 * writing a key again replaces its value. Every reader goes through query, which turns rows into a
 * JSONArray of objects keyed by column name. Writers and query synchronize on this helper.
 */
package com.wellebex.gmubase.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellebex.gmubase.Interface.ILightStorageManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/** ILightStorageManager on an SQLite database (light_storage.db). */
public class LightStorageManager extends SQLiteOpenHelper implements ILightStorageManager {

    public LightStorageManager(Context context) {
        // Schema version 1. onUpgrade has no body, so raising this number alone leaves existing
        // tables unchanged.
        super(context, "light_storage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log_group (previewId TEXT PRIMARY KEY, url TEXT, rtExtend TEXT, runTime TEXT)");
        // log and runtime have no key of their own and link to log_group only by previewId.
        // Readers sort by rowid to get rows in the order they were saved.
        db.execSQL("CREATE TABLE log (previewId TEXT, type TEXT, state TEXT, display TEXT, extend TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE runtime (previewId TEXT, fps REAL, cpu INTEGER, pss INTEGER, time INTEGER)");
        // The composite primary key is what lets insertWithOnConflict with CONFLICT_REPLACE
        // overwrite an existing scope and key pair.
        db.execSQL("CREATE TABLE config (scope TEXT, key TEXT, value TEXT, PRIMARY KEY (scope, key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized String saveLogGroup(String url, String rtExtend, String runTime) {
        // A fresh random id on every call, so saving the same url twice makes two separate groups.
        String previewId = UUID.randomUUID().toString();
        ContentValues v = new ContentValues();
        v.put("previewId", previewId);
        v.put("url", url);
        v.put("rtExtend", rtExtend);
        v.put("runTime", runTime);
        getWritableDatabase().insert("log_group", null, v);
        return previewId;
    }

    public synchronized void saveLog(String previewId, String type, String state, String display, String extend) {
        ContentValues v = new ContentValues();
        v.put("previewId", previewId);
        v.put("type", type);
        v.put("state", state);
        v.put("display", display);
        v.put("extend", extend);
        // Milliseconds since the epoch, taken when the row is saved.
        v.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("log", null, v);
    }

    public synchronized void saveRuntime(String previewId, double fps, int cpu, int pss) {
        ContentValues v = new ContentValues();
        v.put("previewId", previewId);
        v.put("fps", fps);
        v.put("cpu", cpu);
        v.put("pss", pss);
        v.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("runtime", null, v);
    }

    public Object getAllLogGroup() {
        // Newest group first, because rowid grows with each insert.
        return query("SELECT * FROM log_group ORDER BY rowid DESC");
    }

    public Object getLogsByGroupId(String previewId) {
        return query("SELECT * FROM log WHERE previewId = ? ORDER BY rowid", previewId);
    }

    public Object getRuntimesByGroupId(String previewId) {
        return query("SELECT * FROM runtime WHERE previewId = ? ORDER BY rowid", previewId);
    }

    public Object getLastRuntime() {
        // Returns only three columns of the most recent runtime row, or null when the table is
        // empty.
        JSONArray rows = query("SELECT fps, cpu, pss FROM runtime ORDER BY rowid DESC LIMIT 1");
        return rows.length() == 0 ? null : rows.optJSONObject(0);
    }

    public synchronized void deleteLogGroup(String previewId) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the group and all its logs and runtimes. An unknown previewId deletes nothing
        // and raises no error.
        for (String table : new String[]{"log_group", "log", "runtime"}) db.delete(table, "previewId = ?", new String[]{previewId});
    }

    public synchronized void deleteAllLogGroup() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : new String[]{"log_group", "log", "runtime"}) db.delete(table, null, null);
    }

    public synchronized void insertAll4global(Map<String, Object> values) {
        SQLiteDatabase db = getWritableDatabase();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            ContentValues v = new ContentValues();
            v.put("scope", Scope_type.Component_global.name());
            v.put("key", e.getKey());
            // Values are stored as text: 3 becomes "3" and true becomes "true". A null value is
            // stored as SQL NULL, which read later returns as null.
            v.put("value", e.getValue() == null ? null : String.valueOf(e.getValue()));
            db.insertWithOnConflict("config", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The value kept under {@code key} in {@code scope}, or null. */
    public String read(String key, Scope_type scope) {
        JSONArray rows = query("SELECT value FROM config WHERE scope = ? AND key = ?", scope.name(), key);
        // A stored NULL is left out of the row by query, and optString's null fallback then
        // returns null rather than "".
        return rows.length() == 0 ? null : rows.optJSONObject(0).optString("value", null);
    }

    private synchronized JSONArray query(String sql, String... args) {
        JSONArray rows = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    try {
                        // Integer columns become long and float columns become double, so a cpu of
                        // 12 reads back as 12L. Text and NULL go through getString, and putting
                        // null leaves that column out of the row.
                        switch (c.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
                            case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
                            default: row.put(c.getColumnName(i), c.getString(i));
                        }
                    } catch (Exception ignored) {
                    }
                }
                rows.put(row);
            }
        }
        return rows;
    }
}
