package com.wellebex.widget.adapter;

/** Names the holder class of each row. */
public interface RAdapterDelegate {
    Class<? extends RViewHolder> getItemViewHolder(int position);
}
