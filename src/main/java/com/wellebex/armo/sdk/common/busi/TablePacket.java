package com.wellebex.armo.sdk.common.busi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A request to the trade counter or its answer. Wire form (UTF-8 JSON): {"systemNo","functionId","fields":{name:value}}
 * for a request; an answer adds "returnCode", "errorNo", "errorInfo" and a table {"columns":[names],"rows":[[values]]},
 * read one row at a time (setIndex).
 */
public class TablePacket {
    protected JSONObject packet = new JSONObject();
    private int index;

    public TablePacket(int systemNo, int functionId) {
        try {
            packet.put("systemNo", systemNo).put("functionId", functionId).put("fields", new JSONObject());
        } catch (Exception ignored) {
        }
    }

    public TablePacket(byte[] body) {
        try {
            packet = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    public int getFunctionId() {
        return packet.optInt("functionId");
    }

    public byte[] toBytes() {
        return packet.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void setFieldValue(String name, String value) {
        try {
            if (packet.optJSONObject("fields") == null) packet.put("fields", new JSONObject());
            packet.getJSONObject("fields").put(name, value);
        } catch (Exception ignored) {
        }
    }

    private JSONArray columns() {
        JSONArray columns = packet.optJSONArray("columns");
        return columns == null ? new JSONArray() : columns;
    }

    public int getRowCount() {
        JSONArray rows = packet.optJSONArray("rows");
        return rows == null ? 0 : rows.length();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The current row's value of the column {@code name}, else the field {@code name}; "" when neither exists. */
    public String getInfoByParam(String name) {
        JSONArray columns = columns();
        for (int i = 0; i < columns.length(); i++) {
            if (name.equals(columns.optString(i))) return e(i);
        }
        JSONObject fields = packet.optJSONObject("fields");
        return fields == null ? "" : fields.optString(name);
    }

    /** The current row's value in column {@code column}. */
    public String e(int column) {
        JSONArray rows = packet.optJSONArray("rows");
        JSONArray row = rows == null ? null : rows.optJSONArray(index);
        return row == null ? "" : row.optString(column);
    }

    /** The name of column {@code column}. */
    public String d(int column) {
        return columns().optString(column);
    }

    /** The columns to show, in order: all of them. */
    public int[] k() {
        int[] columns = new int[columns().length()];
        for (int i = 0; i < columns.length; i++) columns[i] = i;
        return columns;
    }
}
