/*
 * Lists software entries, described as a JSON array in the tl_soft_config parameter, in a vertical
 * RecyclerView whose items are bound by SoftInfoHolder. onWellebexInitPage builds the adapter
 * before any list exists. loadSoftList then parses the config, fills softList and hands it to the
 * adapter.
 */
package com.wellebex.trade.spare.activity;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.wellebex.business.base.AbstractBaseActivity;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.config.ParamConfig;
import com.wellebex.trade.R;
import com.wellebex.trade.spare.holder.SoftInfoHolder;
import com.wellebex.trade.spare.model.SoftInfoModel;
import com.wellebex.widget.adapter.RAdapter;
import com.wellebex.widget.adapter.RAdapterDelegate;
import com.wellebex.widget.adapter.RViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftDownLoadActivity extends AbstractBaseActivity {

    private List<SoftInfoModel>         softList;
    private RAdapter<SoftInfoModel>     adapter;
    private RecyclerView                recyclerView;

    @Override
    protected void onWellebexInitPage() {
        handStatusBar();

        recyclerView = (RecyclerView) findViewById(R.id.appListView);

        // softList is still null here; the adapter gets the list only through setList in
        // loadSoftList.
        adapter = new RAdapter<SoftInfoModel>(SoftDownLoadActivity.this,
                softList, new RAdapterDelegate() {

                    @Override
                    public Class<? extends RViewHolder> getItemViewHolder(int position) {
                        return SoftInfoHolder.class;
                    }
                });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(SoftDownLoadActivity.this,LinearLayoutManager.VERTICAL,false));

        recyclerView.setHasFixedSize(true);

        // Must run after the adapter is created, since loadSoftList calls adapter.setList.
        loadSoftList();
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup group) {
        View.inflate(context, R.layout.activity_softdown, getMainLayout());
    }

    private void loadSoftList(){
        ParamConfig config = HsConfiguration.getInstance().getParamConfig();
        // With an empty config nothing is parsed, and the adapter is never given a list.
        if (!TextUtils.isEmpty(config
                .getConfig("tl_soft_config"))) {
            // Created only on the first call; a later call would append the same entries again
            // instead of replacing them.
            if(softList == null){
                softList = new ArrayList<SoftInfoModel>();
            }

            try {
            JSONArray array = new JSONArray(config
                    .getConfig("tl_soft_config"));
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    SoftInfoModel model = new SoftInfoModel();
                    // optString returns an empty string for a missing key, so an entry without a
                    // url produces a model whose click does nothing.
                    model.setName(jsonObject.optString("name"));
                    model.setCompany(jsonObject.optString("company"));
                    model.setUrl(jsonObject.optString("url"));
                    // The ico value names a drawable in this app's package; getIdentifier returns
                    // 0 when no such drawable exists.
                    model.setIcon(getResources().getIdentifier(jsonObject.optString("ico"),
                            "drawable", getPackageName()));
                    softList.add(model);
                }
            } catch (JSONException e) {
            }
            // Also reached after a JSONException, so entries parsed before the bad one are still
            // shown; a malformed third element leaves the first two.
            adapter.setList(softList);
            adapter.notifyDataSetChanged();
        }
    }

}
