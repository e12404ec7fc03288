/*
 * Builds an adapter of name-value rows from a trade query. For each column id that query.k()
 * gives, a row gets two TextViews filled from query.d(column) and query.e(column), and the rows
 * reach the ViewGroupAdapter in that order.
 */
package com.wellebex.trade.utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;
import com.wellebex.business.adapter.ViewGroupAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemUtils {
    /** One row per column of the query's current record: its name and value. */
    public static ViewGroupAdapter createAdapter(Context context, TradeQuery query) {
        List<View> rows = new ArrayList<>();
        for (int column : query.k()) {
            // A new LinearLayout is horizontal by default, so name and value sit side by side.
            LinearLayout row = new LinearLayout(context);
            // Padding is in raw pixels, not dp.
            row.setPadding(16, 12, 16, 12);
            TextView name = new TextView(context), value = new TextView(context);
            name.setText(query.d(column));
            value.setText(query.e(column));
            // Zero width with weight 1 on both views splits the row's width equally, whatever each
            // text's length.
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rows.add(row);
        }
        return new ViewGroupAdapter(rows);
    }
}
