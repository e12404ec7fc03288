/*
 * Gathers stateless helpers for the quote and trade screens: type-code tests on the part after the
 * last dot, number and price formatting, look-ups in H5DataCenter's cache of stocks, and
 * app-context work such as toasts, dialogs and dp conversion. Each call reads configuration,
 * context or the cache as it is at that moment.
 */
package com.wellebex.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.manager.HsActivityManager;
import com.wellebex.common.model.Stock;
import com.wellebex.common.network.H5DataCenter;
import com.wellebex.setting.activity.ConfigInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the quote and trade screens. Stock type codes are "<market>.<kind>": kind F futures, O option (its code is
 * its name), S spot, W foreign stock, I index (change against the previous close); stocks have other kinds.
 */
public class Tool {
    private static Context context() {
        return HsConfiguration.getInstance().getContext();
    }

    private static String kind(String type) {
        // The text after the last dot: "SH.F" gives "F", a type without a dot is returned whole,
        // and null gives "", which matches no kind.
        return type == null ? "" : type.substring(type.lastIndexOf('.') + 1);
    }

    public static boolean isFuturesType(String type) {
        return "F".equals(kind(type));
    }

    public static boolean isOptionType(String type) {
        return "O".equals(kind(type));
    }

    public static boolean isSpotType(String type) {
        return "S".equals(kind(type));
    }

    public static boolean isForeignStockType(String type) {
        return "W".equals(kind(type));
    }

    public static boolean isPrevCloseRateType(String type) {
        return "I".equals(kind(type));
    }

    public static boolean isCodeAsNameType(String type) {
        return isOptionType(type);
    }

    public static String getChannel() {
        return HsConfiguration.getInstance().getParamConfig().getConfig("channel");
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isTrimEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** The text, "" for null. */
    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    public static boolean isNumber(String text) {
        // Plain decimals only: "-1.5" and "+3" pass, while "1.", ".5" and "1e3" do not.
        return text != null && text.matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static boolean isFloatNumber(String text) {
        try {
            // Wider than isNumber: Float.parseFloat also takes forms such as "1e3" and "NaN"; null
            // throws and so gives false.
            Float.parseFloat(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isInvalidPrice(double price) {
        return Double.isNaN(price) || Double.isInfinite(price) || price < 0;
    }

    /** A number with {@code digits} decimals; other text as it is. */
    public static String formatDecimal(int digits, String value) {
        // Example: digits 2 and "3.14159" give "3.14"; "--" comes back as it is.
        return isFloatNumber(value) ? formatDouble(Double.parseDouble(value), digits) : value;
    }

    public static String formatDouble(double value, int digits) {
        // Locale.US keeps the dot as decimal separator whatever the device locale.
        return String.format(Locale.US, "%." + digits + "f", value);
    }

    /** 12345 -> "1.23万", 123456789 -> "1.23亿"; smaller numbers as they are. */
    public static String formatWithUnit(double value, int digits) {
        double abs = Math.abs(value);
        if (abs >= 1e8) return formatDouble(value / 1e8, digits) + "亿";
        if (abs >= 1e4) return formatDouble(value / 1e4, digits) + "万";
        // Below 10000 a whole number drops its decimals: 500 gives "500", while 12.5 with digits 2
        // gives "12.50"; negatives are tested by their absolute value.
        return formatDouble(value, value == Math.rint(value) ? 0 : digits);
    }

    /** The price decimals of the code's stock. */
    public static int getMarketType(String code) {
        Stock stock = H5DataCenter.getInstance().getStock(code);
        // An uncached code, or a type the server gave no digits for, falls back to 2.
        return H5DataCenter.getInstance().getDecimalDigits(stock == null ? null : stock.getStockTypeCode());
    }

    /** A value with the decimals getMarketType gave. */
    public static String formatValue(int digits, String value) {
        return formatDecimal(digits, value);
    }

    public static String getCodeDisplayName(String code) {
        Stock stock = H5DataCenter.getInstance().getStock(code);
        // Falls back to the code when the stock is not cached or its name is empty.
        return stock == null || isEmpty(stock.getStockName()) ? code : stock.getStockName();
    }

    public static String formatDate(String pattern, Date date) {
        // A new formatter per call, so threads share no SimpleDateFormat.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String formatCalendar(Calendar calendar) {
        return formatDate("yyyyMMdd", calendar.getTime());
    }

    /** dp to pixels. */
    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds positive values: 1.5 dp at density 3 is 4.5 + 0.5,
        // giving 5.
        return (int) (dp * context().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return activity == null || activity.isDestroyed();
    }

    public static Activity getTopActivity() {
        return HsActivityManager.getInstance().getCurrentActivity();
    }

    public static void showAlertDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", null).show();
    }

    public static void showToast(final String text) {
        // Posted to the main looper so it can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showResToast(int resId) {
        showToast(context().getString(resId));
    }

    /** Compares dotted versions part by part ("6.2.10" > "6.2.9"); a missing part counts as 0. */
    public static int compareVersion(String version1, String version2) {
        // null reads as "", which splits into one empty part worth 0.
        String[] a = emptyIfNull(version1).split("\\."), b = emptyIfNull(version2).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Example: "6.2" against "6.2.0" compares 6, 2, then 0 with 0 and returns 0; otherwise
            // the result is Integer.compare's -1 or 1.
            int diff = Integer.compare(part(a, i), part(b, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            // A part that is not an integer, such as "10-beta", counts as 0, as does an index past
            // the end.
            return Integer.parseInt(parts[i].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getStringByKey(ConfigInfo info, String key) {
        return info == null ? "" : info.optString(key);
    }
}
