/*
 * Draws the adapter's texts centred, one row per item at twice the text size, with the current
 * item in the vertical middle and visibleItems/2 rows on either side. Touch moves add to offset;
 * each time offset passes half a row, the current item steps by one through setCurrentItem, which
 * notifies the listeners, and the leftover offset shifts the drawing. Any action other than down
 * or move resets offset, so the wheel snaps back to the current item.
 */
package com.wellebex.jsnative.extend.component.multiPicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.wellebex.jsnative.extend.component.multiPicker.widget.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of texts: the current item in the middle, its neighbours above and below, fainter.
 * Dragging turns it an item at a time; each change of the current item is told to the listeners.
 */
public class WheelView extends View {
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayAdapter adapter;
    private int visibleItems = 5;
    private int currentItem;
    /**
     * offset is the drag distance in px not yet turned into item steps; lastY is the previous
     * touch y.
     */
    private float lastY, offset;

    public WheelView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setViewAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
        // Clamps the current item into the new list, e.g. item 7 with 3 items becomes 2, and an
        // empty list gives 0; listeners are not told of this change.
        if (adapter != null && currentItem >= adapter.getItemsCount()) currentItem = Math.max(0, adapter.getItemsCount() - 1);
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to {@code index}; an index outside the items is ignored. */
    public void setCurrentItem(int index) {
        // Also returns on the current index, so listeners hear only real changes.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        // Iterates a copy, so a listener may add listeners while it is being called.
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) l.onWheelChanged(this, old, index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private float itemHeight() {
        // Row height is twice the text size, 48 px with the default 24 px text or with no adapter.
        return (adapter != null ? adapter.getTextSize() : 24) * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight() * visibleItems), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) return;
        paint.setTextSize(adapter.getTextSize());
        float center = getHeight() / 2f + offset;
        // For 5 rows i runs from -2 to 2; an even count such as 4 also runs -2 to 2 and draws 5
        // rows.
        for (int i = -visibleItems / 2; i <= visibleItems / 2; i++) {
            String text = adapter.getItemText(currentItem + i);
            // Positions before the first or after the last item have no text and stay blank.
            if (text == null) continue;
            paint.setColor(adapter.getTextColor());
            paint.setAlpha(i == 0 ? 255 : 100);
            // Adding a third of the text size lowers the baseline so the text sits visually
            // centred on its row.
            canvas.drawText(text, getWidth() / 2f, center + i * itemHeight() + adapter.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                float h = itemHeight();
                // With h = 48, a 30 px drag down steps back one item and leaves offset at -18; at
                // the first item the loop stops and offset keeps growing.
                while (offset > h / 2 && currentItem > 0) {
                    offset -= h;
                    setCurrentItem(currentItem - 1);
                }
                while (offset < -h / 2 && currentItem < adapter.getItemsCount() - 1) {
                    offset += h;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                return true;
            default:
                // Up, cancel and any other action drop the partial drag, so the current item snaps
                // back to the centre.
                offset = 0;
                invalidate();
                return true;
        }
    }
}
