/*
 * Shows one row of a trade query as a detail list in a touchable popup with a close button and an
 * optional search button. showDetail moves the query to the chosen row and hands it to an adapter
 * built by ItemUtils. setIntent arms the search button so that it starts the stored intent and
 * then dismisses the window.
 */
package com.wellebex.trade.query.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;
import com.wellebex.business.adapter.ViewGroupAdapter;
import com.wellebex.common.utils.ForwardUtils;
import com.wellebex.common.utils.Tool;
import com.wellebex.trade.R;
import com.wellebex.trade.utils.ItemUtils;

public class TradeListItemDetailWindow extends PopupWindow {
    public static final float WINDOW_WIDTH = 300;
    public static final float WINDOW_HEIGHT = 440;

    Context context;
    private TextView titleView;
    private ListView detailList;
    private Button closeButton;
    private TradeQuery query;
    private Button searchButton;
    Intent intent;

    public TradeListItemDetailWindow(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        // The sizes go through Tool.dpToPx before they are applied to the window.
        setHeight(Tool.dpToPx(WINDOW_HEIGHT));
        setWidth(Tool.dpToPx(WINDOW_WIDTH));

        View uiContent = View.inflate(context,
                R.layout.trade_list_item_detail_window, null);
        setContentView(uiContent);

        titleView = (TextView) uiContent.findViewById(R.id.title_tv);
        // Default title; either setTitle overload replaces it.
        titleView.setText("详情");
        detailList = (ListView) uiContent.findViewById(R.id.detail_list);
        closeButton = (Button) uiContent.findViewById(R.id.close_btn);
        searchButton = (Button) uiContent.findViewById(R.id.search_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setTouchable(true);
    }
    
    public void setIntent(Intent intent){
        this.intent = intent;
        // intent must be non-null here. The label changes only for a non-empty search_fuction_name
        // extra; otherwise the button keeps its layout text.
        if(!TextUtils.isEmpty(this.intent.getStringExtra("search_fuction_name"))){
            searchButton.setText(this.intent.getStringExtra("search_fuction_name"));
        }
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a later setIntent call changes which intent
                // is started.
                ForwardUtils.startIntent(context, TradeListItemDetailWindow.this.intent);
                dismiss();
            }
        });
    }

    public void showDetail(TradeQuery query, int index) {
        // Null or out-of-range input leaves the list with its previous content; for example, index
        // 3 on a query with 3 rows returns here.
        if (query == null || query.getRowCount() <= index || index < 0) {
            return;
        }
        // The row is selected first, so createAdapter receives the query already positioned on the
        // chosen row.
        query.setIndex(index);
        this.query = query;
        ViewGroupAdapter adapter = ItemUtils.createAdapter(
                context, query);
        detailList.setAdapter(adapter);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

}
