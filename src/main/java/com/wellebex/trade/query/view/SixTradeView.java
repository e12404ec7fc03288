/*
 * Renders one row of a trade query as up to six text values laid out in three rows, hiding the
 * lower rows when few values are filled. setData passes the row to fillViews, which writes each
 * listed column's trimmed value into the matching TextView and sets row visibility, and then to
 * the empty fillExtra hook. getValueColor is public and separate: it picks a text color for a
 * profit or buy/sell value, for callers to apply.
 */
package com.wellebex.trade.query.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.armo.sdk.common.busi.TablePacket;
import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.utils.Tool;
import com.wellebex.trade.R;

public class SixTradeView extends DataSetTableView {

    /**
     * Sizes valueViews, one slot for each of the tv0..tv5 views inflated in initViews.
     */
    public static final int ITEM_COUNT=6;
    /**
     * Profit values within this distance of zero, such as 0.0000005, count as zero and get
     * Color.BLACK in getValueColor.
     */
    protected static final double ZERO_EPSILON = 1e-6;
    /**
     * Selects the branch of getValueColor; any other type value yields Color.BLACK.
     */
    public static final int TYPE_BS = 0;
    public static final int TYPE_PROFIT = 1;
    protected LinearLayout secondLinear;
    protected LinearLayout thirdLinear;

    /**
     * 默认的颜色
     */
    protected int defaultColor = Color.BLACK;

    protected TextView[] valueViews = new TextView[ITEM_COUNT];

    public SixTradeView(Context context) {
        super(context);
        initViews(context);
    }

    @SuppressWarnings("deprecation")
    protected void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.trade_sixinfo_list_item, this, true);

        secondLinear = (LinearLayout) findViewById(R.id.sixinfo_secondlinear);
        thirdLinear = (LinearLayout) findViewById(R.id.sixinfo_thirdlinear);

        // Index order matters: fillViews writes the value for cols[i] into valueViews[i].
        valueViews[0] = (TextView) findViewById(R.id.tv0);
        valueViews[1] = (TextView) findViewById(R.id.tv1);
        valueViews[2] = (TextView) findViewById(R.id.tv2);
        valueViews[3] = (TextView) findViewById(R.id.tv3);
        valueViews[4] = (TextView) findViewById(R.id.tv4);
        valueViews[5] = (TextView) findViewById(R.id.tv5);

    }

    @Override
    public void setData(TablePacket data, int position) {
        // data must be a TradeQuery; the cast below throws ClassCastException otherwise.
        super.setData(data, position);
        TradeQuery query = (TradeQuery) data;
        fillViews(query, valueViews);
        fillExtra(query);
    }

    public void fillViews(TradeQuery query, TextView[] views) {
        // cols gives, in display order, the column keys passed to query.e and query.d below.
        int[] cols = query.k();

        // One past the last filled slot; for example, filled slots 0, 1 and 3 give 4, which later
        // blanks only the third row.
        int noEmpty = 0;
        // Bounded by both lengths: extra columns are ignored, and views past the last column are
        // left empty.
        for (TextView view : views) view.setText("");
        for (int i = 0; i < views.length && i < cols.length; i++) {
            // A null result becomes an empty string, so null or whitespace-only values leave the
            // view blank.
            String value = Tool.emptyIfNull(query.e(cols[i]))
                    .trim();
            if (value != null && value.length() > 0) {
                value = value.trim();
                views[i].setText(value);
                // Up to the last filled position, so an empty value never hides a filled one
                // below it.
                noEmpty = i + 1;
            }
            // Second slot only: when query.d for its column is non-null and does not end with "码",
            // the text is enlarged to 16sp; otherwise the layout's size stays.
            if (i == 1) {
                String bsName = query.d(cols[i]);
                if (bsName != null && !bsName.endsWith("码")) {
                    views[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
            }
        }

        // 0-2 values drop rows two and three (GONE frees their space); 3-4 values blank row three
        // but keep its space (INVISIBLE); 5-6 show all three.
        secondLinear.setVisibility(View.VISIBLE);
        // Both rows start visible on each call, so the result never depends on the visibility
        // chosen by an earlier call.
        thirdLinear.setVisibility(View.VISIBLE);
        if (noEmpty <= 2) {
            secondLinear.setVisibility(View.GONE);
            thirdLinear.setVisibility(View.GONE);
        } else if (noEmpty <= 4) {
            thirdLinear.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Positive profit and a buy share one color value, negative profit and a sell share the other;
     * zero, empty or unmatched input gives Color.BLACK.
     */
    public int getValueColor(TradeQuery query, int type) {
        if (type == TYPE_PROFIT) {
            // Source order: income_balance, then a non-empty hold_profit_float when the trade type
            // is "future", else hold_profit.
            String profitStr = query.getInfoByParam("income_balance");
            if(profitStr.length() == 0){
                if((query.getInfoByParam("hold_profit_float") != null 
                        && !"".equals(query.getInfoByParam("hold_profit_float"))) 
                        && HsConfiguration.getInstance().getTradeConfig().getTradeType().equals("future")){
                    profitStr = query.getInfoByParam("hold_profit_float");
                }else{
                    profitStr = query.getInfoByParam("hold_profit");
                }
            }
            if (profitStr.length() == 0) {
                return Color.BLACK;
            }
            // Non-numeric text falls back to its sign: "-1,200.50" fails to parse and gets the
            // negative color, while any text without a leading "-" gets the positive one.
            double profit;
            try {
                profit = Double.parseDouble(profitStr);
            } catch (NumberFormatException ex) {
                if (profitStr.startsWith("-")) {
                    return -14700251;
                } else {
                    return -583913;
                }
            }
            if (profit > ZERO_EPSILON) {
                return -583913;
            } else if (profit < -ZERO_EPSILON) {
                return -14700251;
            } else {
                return Color.BLACK;
            }
        } else if (type == TYPE_BS) {
            // entrust_bs is used unless blank, then bs_name; "1" or text containing "买" is checked
            // before "2" or text containing "卖".
            String bs = query.getInfoByParam("entrust_bs");
            if (Tool.isTrimEmpty(bs)) {
                bs = query.getInfoByParam("bs_name");
            }
            if (!Tool.isEmpty((CharSequence) bs)) {
                if ("1".equals(bs)
                        || bs.contains("买")) {
                    return -583913;
                } else if ("2".equals(bs)
                        || bs.contains("卖")) {
                    return -14700251;
                } else {
                    return Color.BLACK;
                }
            } else {
                // Reached only when both codes are empty; the name must equal "买入" or "卖出"
                // exactly, and any other non-empty name gives black.
                String bsName = query.getInfoByParam("entrust_bs_name");
                if (!Tool.isEmpty((CharSequence) bsName)) {
                    if ("买入".equals(bsName)) {
                        return -583913;
                    } else if ("卖出".equals(bsName)) {
                        return -14700251;
                    } else {
                        return Color.BLACK;
                    }
                }
            }
        }
        return Color.BLACK;
    }

    /**
     * Runs after fillViews on each setData; empty here so subclasses can fill their own fields.
     */
    protected void fillExtra(TradeQuery query) {
    }

}
