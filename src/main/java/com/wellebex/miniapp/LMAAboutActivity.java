/*
 * Static about screen. It inflates its layout into the page content area, fills in the product
 * name and description, and closes when the enter area is tapped. The title bar and status bar are
 * styled white with black text.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.widget.PageBaseActivity;

/**
 * 关于页面
 */
public class LMAAboutActivity extends PageBaseActivity {
    ImageView iconView;
    TextView  nameView;
    TextView  infoView;

    @Override
    protected void onSetContentView(Context context, ViewGroup contentView) {
        // Makes the inflated layout fill the content container in both directions.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        View itemView = View.inflate(context, R.layout.hlma_activity_about_layout, null);
        // The layout must be attached before the findViewById calls below, since those look up
        // views in the activity's hierarchy.
        mLayout.getContent().addView(itemView, params);


        LinearLayout enter = (LinearLayout) this.findViewById(R.id.about_layout_enter_app);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishing the activity returns to whichever screen opened it.
                finish();
            }
        });

        iconView = (ImageView) findViewById(R.id.about_icon);
        nameView = (TextView) findViewById(R.id.about_name);
        infoView = (TextView) findViewById(R.id.about_info);

        // Name and description are fixed text rather than values read from app data.
        nameView.setText("Light");
        infoView.setText("LIGHT，致力于降低金融移动终端产品的开发门槛，提升产品交付效率，帮助产品以更小的试错成本快速迭代。");

    }

    /**
     * Nothing to load, because all content is set in onSetContentView.
     */
    @Override
    protected void onInitPage() {

    }

    @Override
    public void applyGmuConfigForTitleBar() {
        // Empty title, so only the back button shows on the white header.
        getHeader().setTitle("");
        getHeader().setBackgroundColor(Color.parseColor("#ffffff"));
        getHeader().setTitleColor(Color.parseColor("#000000"));
        this.setStatusBarHidden(false);
        this.setStausBarColor(Color.parseColor("#ffffff"));
        this.setStausBarTextColor(Color.parseColor("#000000"));
        // MULTIPLY with black tints the header button icons black to match the title color.
        getHeader().setButtonColor(Color.parseColor("#000000"), PorterDuff.Mode.MULTIPLY);
    }
}
