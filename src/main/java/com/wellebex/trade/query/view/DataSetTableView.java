package com.wellebex.trade.query.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.wellebex.armo.sdk.common.busi.TablePacket;

/** A list row showing one record of a trade query table; setData() picks the record. */
public class DataSetTableView extends LinearLayout {
    protected TablePacket data;
    protected int position;

    public DataSetTableView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setData(TablePacket data, int position) {
        this.data = data;
        this.position = position;
        data.setIndex(position);
    }
}
