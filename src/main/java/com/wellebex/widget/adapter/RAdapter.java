/*
 * Adapts a list to a RecyclerView whose rows use several holder classes. getItemViewType asks the
 * delegate for each row's holder class and turns it into an index in holderTypes.
 * onCreateViewHolder takes that index back to the class, inflates the layout named by its @RLayout
 * and builds the holder reflectively. Binding stores the row's item in the holder, then calls
 * bindData.
 */
package com.wellebex.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter whose rows are the holders the delegate names, inflated from their @RLayout layouts. */
public class RAdapter<T> extends RecyclerView.Adapter<RViewHolder> {
    private final Context context;
    private final RAdapterDelegate delegate;
    /**
     * The view type is a class's index here. Entries are added on first sight and never removed,
     * so indexes stay stable: delegate answers A, B, A give types 0, 1, 0.
     */
    private final List<Class<? extends RViewHolder>> holderTypes = new ArrayList<>();
    /**
     * May be null; the adapter then reports zero rows.
     */
    private List<T> list;

    public RAdapter(Context context, List<T> list, RAdapterDelegate delegate) {
        this.context = context;
        this.list = list;
        this.delegate = delegate;
    }

    /** Sets the rows' data. */
    public void setList(List<T> list) {
        // Does not notify the RecyclerView; callers must tell it the data changed.
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        Class<? extends RViewHolder> type = delegate.getItemViewHolder(position);
        if (!holderTypes.contains(type)) holderTypes.add(type);
        return holderTypes.indexOf(type);
    }

    @Override
    public RViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType came from getItemViewType, which added the class before returning its index.
        Class<? extends RViewHolder> type = holderTypes.get(viewType);
        // The holder class must carry @RLayout. getIdentifier returns 0 when the package has no
        // layout by that name.
        int layout = context.getResources().getIdentifier(type.getAnnotation(RLayout.class).layoutName(), "layout", context.getPackageName());
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        try {
            // getConstructor finds only a public constructor taking exactly one View; any
            // reflection failure becomes an IllegalStateException naming the class.
            return type.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new IllegalStateException("cannot make " + type, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RViewHolder holder, int position) {
        // Unchecked: the item's type must match the holder's type parameter, or bindData sees the
        // wrong type.
        holder.data = list.get(position);
        holder.bindData();
    }
}
