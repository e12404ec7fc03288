/*
 * Wraps a page's JSON descriptor and reads its sections by key. getByKey returns null when a
 * section is missing or is not an object. The setters write into the same JSONObject the getters
 * hand out, so edits are seen by every holder of this config. Across a Parcel only the JSON text
 * travels and is parsed again. Colour reads turn absent or unparsable values into
 * Integer.MIN_VALUE.
 */
package com.wellebex.gmubase.manager;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's GMU descriptor: the class it opens and the config, style, navigationbar and inputParams its
 * page reads. Handed to the page as a Parcelable extra.
 */
public class GmuConfig implements Parcelable {
    public static final String KEY_CALLBACK_RESULT_CODE = "resultCode";
    public static final String KEY_CALLBACK_RESULT_MESSAGE = "resultMessage";
    public static final String JSAPI_SUCCESS_CODE = "0";
    public static final String JSAPI_CANCEL_CODE = "-1";

    private final JSONObject mJson;

    public GmuConfig(JSONObject json) {
        // A null descriptor becomes an empty object, so every getter works and returns null
        // sections.
        mJson = json == null ? new JSONObject() : json;
    }

    /**
     * Returns the live section object, so changes made to it change this config.
     */
    public JSONObject getByKey(String key) {
        return mJson.optJSONObject(key);
    }

    public JSONObject getConfig() {
        return getByKey("config");
    }

    public JSONObject getInputParams() {
        return getByKey("inputParams");
    }

    public JSONObject getNavigationBar() {
        return getByKey("navigationbar");
    }

    public void setValue(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public void setStringValue(String section, String key, JSONObject value) {
        JSONObject obj = getByKey(section);
        // When the section is missing or is not an object, a new empty object replaces it.
        if (obj == null) setValue(section, obj = new JSONObject());
        try {
            // Stores the JSON text, so {"a":1} is kept as the string "{\"a\":1}". A null value
            // removes the key.
            obj.put(key, value == null ? null : value.toString());
        } catch (JSONException ignored) {
        }
    }

    /** The colour at style.key, or Integer.MIN_VALUE when unset. */
    public int getStyleColor(String key) {
        return parseColor(getByKey("style"), key);
    }

    /** The colour at style.section.key, or Integer.MIN_VALUE when unset. */
    public int getStyleColor(String section, String key) {
        JSONObject style = getByKey("style");
        return parseColor(style == null ? null : style.optJSONObject(section), key);
    }

    private static int parseColor(JSONObject obj, String key) {
        String value = obj == null ? "" : obj.optString(key);
        try {
            // Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a colour name and throws for
            // anything else.
            return value.isEmpty() ? Integer.MIN_VALUE : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return Integer.MIN_VALUE;
        }
    }

    @Override
    public String toString() {
        return mJson.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written, and createFromParcel reads it back.
        dest.writeString(mJson.toString());
    }

    public static final Creator<GmuConfig> CREATOR = new Creator<GmuConfig>() {
        public GmuConfig createFromParcel(Parcel in) {
            try {
                return new GmuConfig(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // Text that does not parse gives an empty config instead of an error.
                return new GmuConfig(null);
            }
        }

        public GmuConfig[] newArray(int size) {
            return new GmuConfig[size];
        }
    };
}
