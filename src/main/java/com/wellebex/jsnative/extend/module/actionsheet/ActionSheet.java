/*
 * Builds an action sheet from a JSON object with an optional title, an optional message and an
 * items array, and shows it at the bottom of a full-screen PopupWindow. Items of type 0 and 2
 * become buttons in array order, each followed by a divider. One type 1 item is placed last, with
 * extra margins. Choices, taps outside the sheet and bad item types are reported through the
 * ActionListener. setActionListener should be called before show, because an invalid type calls
 * onError on the listener directly.
 */
package com.wellebex.jsnative.extend.module.actionsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.gmubase.manager.HybridCore;

public class ActionSheet {
    /**
     * index is the item's position in the items array, not its position on screen.
     */
    public interface ActionListener {
        public void onCancel();
        public void onItemSelected(int index, String message);
        public void onError(String error);
    }

    private static final int TEXT_GRAY = Color.rgb(0x8f, 0x8f, 0x8f);
    private static final int DIVIDER_GRAY = Color.rgb(219, 219, 219);
    private static final int BLUE = Color.rgb(0, 122, 252);
    private static final int RED = Color.rgb(255, 59, 48);

    /**
     * popupWindow is assigned only when show reaches the popup step, and the click and touch
     * handlers dismiss through it.
     */
    ActionListener listener = null;
    PopupWindow popupWindow = null;

    public void show(Context context, JSONObject data) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        String title = data.getString("title");
        String message = data.getString("message");

        // data must contain an items array because array.size() is called on it; title and message
        // may be absent.
        JSONArray array = data.getJSONArray("items");

        if (!TextUtils.isEmpty(title)) {
            TextView titleV = new TextView(context);
            layout.addView(titleV);
            titleV.setText(title);
            titleV.setGravity(Gravity.CENTER);
            titleV.setBackgroundColor(Color.argb(255, 255, 255, 255));
            titleV.setTextColor(TEXT_GRAY);
            titleV.setTextSize(14);
            // addView has already given the view default LinearLayout params, which are then
            // edited in place. That is why the view is added before its params are read.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleV.getLayoutParams();
            params.width = LinearLayout.LayoutParams.FILL_PARENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // Margins, padding and sizes in this class are raw pixels, not dp.
            params.setMargins(20, 0, 20, 0);
            titleV.setPadding(0, 20, 0, 20);
        }

        if (!TextUtils.isEmpty(message)) {
            TextView messageV = new TextView(context);
            layout.addView(messageV);
            messageV.setText(message);
            messageV.setGravity(Gravity.CENTER);
            messageV.setBackgroundColor(Color.argb(255, 255, 255, 255));
            messageV.setTextColor(TEXT_GRAY);
            messageV.setTextSize(14);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageV.getLayoutParams();
            params.width = LinearLayout.LayoutParams.FILL_PARENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.setMargins(20, 0, 20, 0);
            messageV.setPadding(0, 10, 0, 20);

        }

        // One divider separates the header from the buttons whenever either text is shown.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
            addDivider(context, layout);
        }

        // single counts type 1 items and singleIndex keeps the last one seen. The type 1 button is
        // added after the loop so that it sits at the bottom.
        int single = 0;
        int singleIndex = -1;
        for (int i = 0; i < array.size(); i += 1) {
            JSONObject item = array.getJSONObject(i);
            // getIntValue gives 0 when type is missing, so an item without a type becomes a normal
            // blue button.
            int type = item.getIntValue("type");
            String msg = item.getString("message");
            if (type == 1) {
                singleIndex = i;
                single += 1;
            } else if (type == 2 || type == 0) {
                addButton(context, layout, type, msg, i);
                addDivider(context, layout);
            } else {
                // An unknown type stops the build and nothing is shown. For example, with types 0
                // and 3 the error is reported after the first button was already made.
                listener.onError("Type can only be 0, 1, or 2.");
                return;
            }
        }
        // Example: types [1, 0, 2] show the type 0 button and the type 2 button, each with a
        // divider, then the type 1 button, which reports index 0.
        if (single == 1) {
            JSONObject item = array.getJSONObject(singleIndex);
            String msg = item.getString("message");
            addButton(context, layout, 1, msg, singleIndex);
        } else if (single > 1 && listener != null) {
            listener.onError("Can only add most 1 item with type 1");
            return;
        }

        RelativeLayout rl = new RelativeLayout(context);

        // The sheet fills the width and wraps its height inside a RelativeLayout that covers the
        // popup.
        rl.addView(layout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        //点击actionsheet以外的区域关闭弹出框
        rl.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect rect = new Rect();
                    layout.getGlobalVisibleRect(rect);
                    // Only touches outside the sheet itself dismiss it, reporting a cancel.
                    if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        popupWindow.dismiss();//点击actionsheet的区域以外，会进行actionsheet的消失操作
                        if (listener != null) listener.onCancel();
                        return true;
                    }
                }
                return false;
            }
        });
        // The rule is added to the params object the layout already holds, which pins the sheet to
        // the bottom of the container.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);//位于父控件的底端

        // The popup is full-screen and focusable, so the container gets every touch and the
        // translucent background covers the whole page.
        popupWindow = new PopupWindow(rl, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);//弹出的popupwindow大小占满整个屏幕，点击周围需关闭弹出框
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(125, 126, 126, 126)));//设置半透明背景

        // The popup is anchored to the first child of the current activity's content view. That
        // activity comes from the page manager, not from the context passed in.
        ViewGroup views = (ViewGroup) HybridCore.getInstance().getPageManager().getCurrentActivity().findViewById(android.R.id.content);//获取内容布局
        View view = views.getChildAt(0);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private void addDivider(Context context, ViewGroup layout) {
        View divider = new View(context);
        layout.addView(divider);
        divider.setBackgroundColor(DIVIDER_GRAY);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
        params.width = LinearLayout.LayoutParams.FILL_PARENT;
        // Each divider is one pixel high.
        params.height = 1;
        params.setMargins(20, 0, 20, 0);
    }

    private void addButton(Context context, ViewGroup layout, int type, final String message, final int position) {
        Button button = new Button(context);
        layout.addView(button);
        button.setTextSize(16);
        if (!TextUtils.isEmpty(message)) {
            button.setText(message);
        }
        // Type 2 items get red text; types 0 and 1 get blue text.
        if (type == 2) {
            button.setTextColor(RED);
        } else {
            button.setTextColor(BLUE);
        }
        button.setBackgroundColor(Color.argb(255, 255, 255, 255));

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = LinearLayout.LayoutParams.FILL_PARENT;
        // Every button is 150 pixels high.
        params.height = 150;
        params.setMargins(20, 0, 20, 0);
        button.setPadding(0, 20, 0, 20);

        // Type 1 also gets top and bottom margins of 20. Both branches attach the same click
        // behaviour.
        if (type == 1) {
            params.setMargins(20, 20, 20, 20);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a click does nothing and the sheet stays open.
                    // Otherwise the listener is told first, then the popup is dismissed.
                    if (listener != null) {
                        listener.onItemSelected(position, message);
                        popupWindow.dismiss();
                    }
                }
            });
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(position, message);
                        popupWindow.dismiss();
                    }
                }
            });
        }
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }
}
