/*
 * Keeps its text on a single line, and after every layout scales the text size by the ratio of
 * free width to measured text width.
 */
package com.wellebex.business.hswidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A one-line TextView whose text size shrinks until the text fits its width. */
public class AutofitTextView extends TextView {
    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float textWidth = getPaint().measureText(String.valueOf(getText()));
        // For example, 200px of room and 250px of text at size 40px gives 32px; the factor is
        // always below 1, so the size never grows back.
        if (width > 0 && textWidth > width) setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * width / textWidth);
    }
}
