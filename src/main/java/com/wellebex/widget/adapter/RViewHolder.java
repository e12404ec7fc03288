package com.wellebex.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A row of an RAdapter: RAdapter sets its data, then calls bindData. Subclasses have a (View) constructor and an @RLayout. */
public abstract class RViewHolder<T> extends RecyclerView.ViewHolder {
    public T data;

    public RViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData();
}
