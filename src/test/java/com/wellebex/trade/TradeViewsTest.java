/*
 * Tests trade list views on a Robolectric activity, using TradeQuery results that query builds
 * from column names and row values. SixTradeView is checked for which row it shows, how it hides
 * lines that have no columns or only empty values, and the colours it picks for buy, sell and
 * profit. TradeListItemDetailWindow is checked for listing one record as name and value pairs and
 * for its search and close buttons. SoftDownLoadActivity is checked for listing apps from the
 * tl_soft_config parameter and opening an app's url on tap.
 */
package com.wellebex.trade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;
import com.wellebex.trade.query.view.SixTradeView;
import com.wellebex.trade.query.view.TradeListItemDetailWindow;
import com.wellebex.trade.spare.activity.SoftDownLoadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TradeViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static TradeQuery query(String columns, String rows) {
        // Builds text such as {columns:['a'],rows:[['1']]}, each row listing its values in column
        // order.
        return new TradeQuery(("{columns:[" + columns + "],rows:[" + rows + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static String texts(ViewGroup group, int... ids) {
        StringBuilder text = new StringBuilder();
        // Each text is followed by '|', so two empty views read as "||".
        for (int id : ids) text.append(((TextView) group.findViewById(id)).getText()).append('|');
        return text.toString();
    }

    @Test
    public void sixTradeViewShowsARowInThreeLinesAndShowsHiddenLinesAgainWhenReused() {
        SixTradeView row = new SixTradeView(activity);
        TradeQuery six = query("'合约名称','买卖','数量','价格','成交额','时间'", "['沪深300','买入','2','3500.2','2100120','09:31'],['沪深300','卖出','1','3510','1053000','10:02']");
        // Index 1 picks the second row, so the six values come from the sell row.
        row.setData(six, 1);
        assertEquals("沪深300|卖出|1|3510|1053000|10:02|", texts(row, R.id.tv0, R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5));
        // Two columns fill only the first line, and the second line becomes GONE.
        row.setData(query("'合约代码','合约名称'", "['IF2409','沪深300']"), 0);
        assertEquals(View.GONE, row.findViewById(R.id.sixinfo_secondlinear).getVisibility());
        // Four columns show the second line but leave the third INVISIBLE, keeping its space, and
        // clear the values the six-column row left in the reused views.
        row.setData(query("'合约代码','合约名称','数量','价格'", "['IF2409','沪深300','2','3500']"), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sixinfo_secondlinear).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.sixinfo_thirdlinear).getVisibility());
        assertEquals("no stale values", "||", texts(row, R.id.tv4, R.id.tv5));
        // Here the fifth and sixth columns exist but both hold empty strings.
        row.setData(query("'合约代码','合约名称','数量','价格','成交额','时间'", "['IF2409','沪深300','2','3500','','']"), 0);
        assertEquals("empty values leave their line blank", View.INVISIBLE, row.findViewById(R.id.sixinfo_thirdlinear).getVisibility());
        // With five columns, the fifth value 09:31 is non-empty and the third line shows, even
        // though the second value is empty.
        row.setData(query("'合约代码','买卖','数量','价格','时间'", "['IF2409','','2','3500','09:31']"), 0);
        assertEquals("a filled value keeps its line", View.VISIBLE, row.findViewById(R.id.sixinfo_thirdlinear).getVisibility());
    }

    @Test
    public void buySellAndProfitColours() {
        // Colour values as the view returns them; none is opaque black.
        int buy = -583913, sell = -14700251, none = 0xFF000000;
        SixTradeView row = new SixTradeView(activity);
        // entrust_bs '1' gives the buy colour, and a blank entrust_bs lets bs_name decide, where
        // 卖出开仓 gives sell.
        assertEquals(buy, row.getValueColor(query("'entrust_bs'", "['1']"), SixTradeView.TYPE_BS));
        assertEquals(sell, row.getValueColor(query("'entrust_bs','bs_name'", "[' ','卖出开仓']"), SixTradeView.TYPE_BS));
        assertEquals(buy, row.getValueColor(query("'entrust_bs_name'", "['买入']"), SixTradeView.TYPE_BS));
        // In entrust_bs_name only the exact value 买入 gives buy; 买入开仓 in that column gets no
        // colour.
        assertEquals(none, row.getValueColor(query("'entrust_bs_name'", "['买入开仓']"), SixTradeView.TYPE_BS));
        // income_balance -3.5 decides ahead of hold_profit 9, giving the sell colour for a loss.
        assertEquals(sell, row.getValueColor(query("'income_balance','hold_profit'", "['-3.5','9']"), SixTradeView.TYPE_PROFIT));
        assertEquals("trade type future: floating profit", buy, row.getValueColor(query("'hold_profit_float','hold_profit'", "['12','-9']"), SixTradeView.TYPE_PROFIT));
        // A value as small as 0.0000004 counts as zero and gets no colour.
        assertEquals(none, row.getValueColor(query("'hold_profit'", "['0.0000004']"), SixTradeView.TYPE_PROFIT));
    }

    @Test
    public void detailWindowListsOneRecordAndSearchesOrCloses() {
        TradeListItemDetailWindow window = new TradeListItemDetailWindow(activity);
        window.showDetail(query("'合约','数量'", "['IF2409','2'],['IF2410','5']"), 1);
        // Index 3 lies past this result's single row, and the later assertions show the window
        // still lists the earlier record, IF2410 with 5.
        window.showDetail(query("'合约'", "['IF2411']"), 3);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        ListView list = window.getContentView().findViewById(R.id.detail_list);
        // Two columns give two entries, each a group whose first child is the name and second the
        // value.
        assertEquals(2, list.getAdapter().getCount());
        ViewGroup first = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("合约 IF2410", ((TextView) first.getChildAt(0)).getText() + " " + ((TextView) first.getChildAt(1)).getText());
        assertEquals("详情", ((TextView) window.getContentView().findViewById(R.id.title_tv)).getText().toString());

        TextView search = window.getContentView().findViewById(R.id.search_btn);
        // The intent's search_fuction_name extra labels the search button; clicking it starts that
        // intent from the activity and closes the window.
        window.setIntent(new Intent("com.wellebex.action.FORWARD").putExtra("search_fuction_name", "查成交"));
        assertEquals("查成交", search.getText().toString());
        search.performClick();
        assertEquals("查成交", shadowOf(activity).getNextStartedActivity().getStringExtra("search_fuction_name"));
        assertFalse(window.isShowing());
        // Shown again so the close button is tried on an open window.
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        window.getContentView().findViewById(R.id.close_btn).performClick();
        assertFalse(window.isShowing());
    }

    @Test
    public void softDownloadsListTheConfiguredAppsAndATapOpensItsUrl() {
        RuntimeEnvironment.getApplication().getSharedPreferences("param_config", Context.MODE_PRIVATE).edit().putString("tl_soft_config",
                "[{name:'期货行情',company:'甲公司',url:'http://127.0.0.1:18084/soft/quote.apk',ico:'app_icon'},{name:'乙',company:'乙公司'}]").commit();
        SoftDownLoadActivity screen = Robolectric.buildActivity(SoftDownLoadActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.appListView);
        // Idling lets the RecyclerView lay out its rows before they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getChildCount());
        assertEquals("期货行情|甲公司|", texts((ViewGroup) list.getChildAt(0), R.id.soft_name, R.id.soft_company));
        assertEquals(R.drawable.app_icon, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.soft_icon)).getDrawable()).getCreatedFromResId());
        // Clicking the first row starts an ACTION_VIEW intent carrying that app's url.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:18084/soft/quote.apk", open.getAction() + " " + open.getData());
    }
}
