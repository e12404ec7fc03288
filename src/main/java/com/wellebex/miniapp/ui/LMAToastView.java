/*
 * Shows a toast overlay inside a given parent view and removes it on dismiss. show acts only when
 * the context is a PageBaseActivity. It inflates the toast layout, picks the icon and wraps the
 * message to a width set by whether an icon is shown. The layout is added only if the activity is
 * not finishing. The added views stay in fields for dismiss to remove, so each show should be
 * paired with one dismiss before the next.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.R;

public class LMAToastView {

    /**
     * Set by show and cleared by dismiss; dismiss does nothing while this or toastLayout is null.
     */
    private ViewGroup parentView;
    private LinearLayout toastLayout;
    /**
     * Transparent full-size view, added to the activity's root layout only when show gets mask
     * false.
     */
    private ImageView maskView;
    private Context context;

    /** success toast 成功图标 */
    public static final String TYPE_SUCCESS = "success";
    /** loading toast 加载图标*/
    public static final String TYPE_LOADING = "loading";
    /** none toast 无图标 */
    public static final String TYPE_NONE = "none";

    public LMAToastView(Context context) {
        this.context = context;
    }

    /**
     * icon may be empty, one of the TYPE_ constants, or any other value, which is passed to
     * GmuUtils.getDrawable.
     */
    public void show(ViewGroup parentView, String message, boolean mask, String icon) {
        this.parentView = parentView;
        if (this.context instanceof PageBaseActivity) {
            toastLayout = (LinearLayout) View.inflate(context, R.layout.hlma_miniapp_toast_dialog, null);
            if (toastLayout != null) {
                TextView messageView = (TextView) toastLayout.findViewById(R.id.message);
                ImageView imageView = (ImageView) toastLayout.findViewById(R.id.icon);
                // An empty message hides the text view, leaving only the icon.
                if (TextUtils.isEmpty(message)) {
                    messageView.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(icon)) {
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        if (messageView != null) {
                            // Without an icon, lines end at 28 width units, i.e. 14 CJK characters
                            // or 28 others.
                            messageView.setText(wrapText(message, 14));
                        }
                    }
                } else {
                    //设置icon
                    imageView.setVisibility(View.VISIBLE);

                    Drawable drawable = null;

                    // "none" leaves drawable null, so it ends up hidden just like an empty icon.
                    if (!TYPE_NONE.equals(icon)) {
                        if (TYPE_SUCCESS.equals(icon)) {
                            drawable = context.getResources().getDrawable(R.drawable.hlma_toast_icon_sucess);
                        } else if (TYPE_LOADING.equals(icon)){
                            drawable = context.getResources().getDrawable(R.drawable.hlma_toast_icon_loading);
                        } else {
                            drawable = GmuUtils.getDrawable((PageBaseActivity) context, icon);
                        }
                    }

                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                        if (!TextUtils.isEmpty(message)) {
                            if (messageView != null) {
                                // With an icon the limit drops to 14 units per line, e.g. 7 CJK
                                // characters or 14 ASCII ones.
                                messageView.setText(wrapText(message, 7));
                            }
                        }
                    } else {
                        // A lookup that gives null falls back to the no-icon layout and width.
                        imageView.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(message)) {
                            if (messageView != null) {
                                messageView.setText(wrapText(message, 14));
                            }
                        }
                    }

                }
                // When the activity is finishing, neither the toast nor the mask is attached.
                if (!((PageBaseActivity) context).isFinishing()) {
                    RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    toastLayout.setLayoutParams(paramsLayout);
                    parentView.addView(toastLayout);

                    //还需旋转
                    if (TYPE_LOADING.equals(icon)) {
                        // Turns about the image's centre once per second at constant speed,
                        // repeating without end.
                        RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setRepeatMode(Animation.RESTART);
                        anim.setFillAfter(true);
                        anim.setDuration(1000);
                        imageView.startAnimation(anim);
                    }
                    // 防止点击穿透
                    if (!mask) {
                        // The empty click listener makes the mask consume taps, so views
                        // underneath get none while the toast shows.
                        maskView = new ImageView(context);
                        RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        maskView.setLayoutParams(maskParams);
                        maskView.setBackgroundColor(Color.parseColor("#00000000"));
                        ((PageBaseActivity) context).getmLayout().addView(maskView);
                        maskView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                }
            }
        }
    }

    public void dismiss() {
        if (toastLayout != null && parentView != null) {

            // Removes the toast from its parent and the mask from the activity's root layout, then
            // clears all three fields so a repeat call returns at once.
            parentView.removeView(toastLayout);
            ((PageBaseActivity) context).getmLayout().removeView(maskView);

            maskView = null;
            toastLayout = null;
            parentView = null;
        }
    }

    /**
     * Copies the text one char at a time, counting chars from 0x4e00 to 0x9fa5 as two units and
     * others as one; a line ends once the count reaches MAX_SIZE*2. The first full line gets a
     * newline; the second loses its last char, gets "..." and ends the result.
     */
    private String wrapText(String text, int MAX_SIZE) {
        int len = text.length();
        int size = 0, line = 0;
        char c;
        String wrapStr = "";

        for (int i = 0; i < len; i++) {
            c = text.charAt(i);

            //0x4e00 及以上的字符按两个字符处理
            if (0x4e00 <= c && c <= 0x9fa5) {
                size = size + 2;
            } else {
                size++;
            }
            wrapStr = wrapStr.concat(String.valueOf(text.charAt(i)));
            // Example with MAX_SIZE 7 and 30 ASCII chars: char 14 ends line one and adds a
            // newline, and char 28 ends line two, giving 14 chars, a newline, 13 chars and "...".
            if (size >= MAX_SIZE * 2) {
                if (++line >= 2) {
                    wrapStr = wrapStr.substring(0, wrapStr.length() - 1);
                    wrapStr += "...";
                    break;
                }
                // No newline is added when the limit falls on the last char, so exactly 14 ASCII
                // chars at MAX_SIZE 7 come back unchanged.
                if(i < len - 1) {
                    wrapStr += "\n";
                }
                size = 0;
            }
        }

        return wrapStr;
    }
}
