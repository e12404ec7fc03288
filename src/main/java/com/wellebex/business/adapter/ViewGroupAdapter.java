/*
 * Lets a ListView show views that were built beforehand, each at its own position, with the
 * position as its id.
 */
package com.wellebex.business.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A list adapter over rows that are already built. */
public class ViewGroupAdapter extends BaseAdapter {
    private final List<View> rows;

    public ViewGroupAdapter(List<View> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, since each position already owns a distinct view and rows are
        // not recycled.
        return rows.get(position);
    }
}
