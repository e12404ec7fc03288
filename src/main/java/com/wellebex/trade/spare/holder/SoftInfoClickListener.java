package com.wellebex.trade.spare.holder;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.wellebex.common.manager.HsActivityManager;
import com.wellebex.common.utils.ForwardUtils;
import com.wellebex.trade.spare.model.SoftInfoModel;

/**
 * An empty getUrl() on the SoftInfoModel in holder.data makes the click do nothing. Otherwise its text is
 * opened as an ACTION_VIEW Uri, and any exception is swallowed.
 */
class SoftInfoClickListener implements View.OnClickListener {
    final SoftInfoHolder holder;

    SoftInfoClickListener(SoftInfoHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (!TextUtils.isEmpty(((SoftInfoModel) holder.data).getUrl())) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(((SoftInfoModel) holder.data).getUrl()));
                ForwardUtils.startIntent(HsActivityManager.getInstance().getCurrentActivity(), intent);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
}
