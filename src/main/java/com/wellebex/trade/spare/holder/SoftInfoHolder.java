/*
 * Binds a SoftInfoModel to a list row: the constructor finds the three views once and attaches a
 * click listener given this holder, and bindData copies name, company and icon into them. The
 * listener reads the holder's data at click time, so it acts on whichever model was bound last.
 */
package com.wellebex.trade.spare.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellebex.trade.R;
import com.wellebex.trade.spare.model.SoftInfoModel;
import com.wellebex.widget.adapter.RLayout;
import com.wellebex.widget.adapter.RViewHolder;

/** A row of the software list: icon, name and company; a tap opens the app's URL. */
@RLayout(layoutName = "trade_soft_info_item")
public class SoftInfoHolder extends RViewHolder<SoftInfoModel> {
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView companyView;

    public SoftInfoHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.soft_icon);
        nameView = (TextView) itemView.findViewById(R.id.soft_name);
        companyView = (TextView) itemView.findViewById(R.id.soft_company);
        itemView.setOnClickListener(new SoftInfoClickListener(this));
    }

    @Override
    public void bindData() {
        nameView.setText(data.name);
        companyView.setText(data.company);
        // icon is an int passed as a drawable resource id.
        iconView.setImageResource(data.icon);
    }
}
