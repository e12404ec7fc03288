package com.wellebex.jsnative.extend.component.multiPicker.widget.adapters;

import android.content.Context;
import android.graphics.Color;

/** The texts of a wheel's items, with their text size (px) and colour. */
public class ArrayAdapter {
    private final String[] items;
    private float textSize = 24;
    private int textColor = Color.BLACK;

    /** The wheel's setCurrentItem picks the shown item; {@code currentItem} is not kept. */
    public ArrayAdapter(Context context, String[] items, int currentItem) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public String getItemText(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
