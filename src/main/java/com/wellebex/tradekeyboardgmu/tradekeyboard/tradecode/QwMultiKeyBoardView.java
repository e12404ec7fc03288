/*
 * Draws an on-screen keyboard as a custom View and writes its key presses into an attached
 * EditText. setKeyboardKind picks one of four layouts (a 4x4 search grid, a QWERTY board, a 4x5
 * amount grid with a position column, and a 4x4 price grid) and derives gaps and key sizes from
 * the screen width and keyboardHeight. onDraw paints either the flat grid or, for QWERTY,
 * nine-patch keys at rects it caches on first draw. onTouchEvent highlights the rect found by
 * findKeyRect at the down point and, on a short, still release, passes that down point to
 * handleTouch. handleTouch maps the point to a label and then inserts or deletes text, clears the
 * field, hides the view, switches layout or notifies the listeners.
 */
package com.wellebex.tradekeyboardgmu.tradekeyboard.tradecode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.wellebex.tradekeyboardgmu.R;

import java.io.InputStream;

public class QwMultiKeyBoardView extends View {
    /**
     * Kind codes held in keyboardKind. The XML constructor maps the strings search, qwert, amount
     * and price to them, and setKeyboardKind, onDraw and handleTouch branch on their values.
     */
    public static int KIND_QWERT = 0x01;
    public static int KIND_SEARCH = 0x00;
    public static int KIND_AMOUNT = 0x02;
    public static int KIND_PRICE = 0x03;

    /**
     * Static, so every instance shares it. initialize sets it to screen width / 1080 and
     * scaleBitmap resizes icons by it. For example, a 720 px wide screen gives about 0.667, so a
     * 90 px icon becomes 60 px.
     */
    private static float bitmapScale = 1f;  // bitmap缩放比例

    /**
     * A release counts as a key press only if it comes less than this many milliseconds after the
     * down. Longer holds only clear the highlight.
     */
    private static final long CLICK_TIMEOUT_MS = 300;
    /**
     * Static and reset by each initialize to 22dp in pixels. Every drawText adds textSizePx / 3 to
     * a key's vertical centre so the glyphs sit roughly centred.
     */
    private static float textSizePx; // 字体尺寸
    /**
     * Row-major 4x4 labels, read at i * columnCount + j for the search and price kinds. onDraw
     * overwrites index 12 with "ABC" or "." and, since the array is static, that change reaches
     * every instance. Both right-hand cells of the last two rows hold "确定" because they form one
     * tall key. handleTouch dispatches on substrings, so "delet" deletes, "key" hides and "ABC"
     * switches to QWERTY.
     */
    private static String[] keyLabels = new String[]{"1", "2", "3", "delet",
            "4", "5", "6", "清空",
            "7", "8", "9", "确定",
            "ABC", "0", "key", "确定"};
    /**
     * Row-major 4x5 labels for the amount kind. Column 0 holds the position keys, which
     * handleTouch sends to amountClickListener instead of inserting. "00" is inserted as two
     * characters.
     */
    private static String[] amountKeyLabels = new String[]{"全仓",
            "1", "2", "3", "del",
            "1/2仓", "4", "5", "6", "清空",
            "1/3仓", "7", "8", "9", "确定",
            "1/4仓", "00", "0", "key", "确定"};

    private static String[] qwertyRow = new String[]{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"};
    private static String[] asdfRow = new String[]{"A", "S", "D", "F", "G", "H", "J", "K", "L"};
    /**
     * Entries 0 ("up") and 8 ("del") are the side function keys drawn with icons. Only entries 1
     * to 7 are inserted as letters.
     */
    private static String[] zxcvRow = new String[]{"up", "Z", "X", "C", "V", "B", "N", "M", "del"};
    /**
     * Only entries 0 and 3 are drawn as text. The middle keys draw "清 空" and the hide icon
     * instead.
     */
    private static String[] bottomRowLabels = new String[]{"123", "space", "key", "搜索"};

    /**
     * Each instance has its own rects, and each slot is built only once, on the first qwert draw
     * that finds it null. Later changes to keyWidth, the gaps or the screen
     * size do not move them. handleTouch and findKeyRect read them, so qwert hit testing depends
     * on a qwert onDraw having run first.
     */
    private Rect[] qwertyKeyRects = new Rect[10];
    private Rect[] asdfKeyRects = new Rect[9];
    private Rect[] zxcvKeyRects = new Rect[9];
    private Rect[] bottomKeyRects = new Rect[4];

    /**
     * 1 px for the grid kinds. For QWERTY it is 12dp, and it also sets the offsets of the rows.
     */
    private int verticalGap;// 每个键的间距
    private int horizontalGap;
    private int keyHeight;// 键的高度
    /**
     * keyboardHeight divided by the number of custom keys, so rows in the custom column need not
     * line up with the main grid rows.
     */
    private int customRowHeight;// 自定义键的高度
    private int keyWidth;// 键的宽度
    /**
     * Set from the layout_height attribute or the constructors. onMeasure forces the view to this
     * height, and every key height is divided out of it.
     */
    private int keyboardHeight;// 键盘的高度
    private int screenWidth;
    private int reserved;
    private Paint textPaint;// 画字体用的paint对象
    private Paint fillPaint;
    private Paint bitmapPaint;
    /**
     * pressedRect holds the rect findKeyRect returned at the last down. onDraw paints a key as
     * pressed while touching is set and this rect contains a point one pixel inside that key's
     * top-left corner.
     */
    private Rect scratchRect, pressedRect;
    /**
     * The five nine-patches are built only by setKeyboardKind(KIND_QWERT) and dropped in
     * onDetachedFromWindow. Only the QWERTY drawing uses them.
     */
    private NinePatch keyBackground;// 键背景
    private NinePatch keyPressedBackground;
    private NinePatch functionKeyBackground;
    private NinePatch searchKeyBackground;
    private NinePatch searchKeyPressedBackground;
    private Bitmap hideKeyIcon; // 隐藏键盘
    private Bitmap deleteIcon;  // 退格
    private Bitmap upcaseIcon;  // 大写
    private Context context;
    private EditText targetEditText;
    /**
     * Grid size for the non-QWERTY kinds. rowCount * columnCount must not exceed the label array
     * in use: 16 for keyLabels and 20 for amountKeyLabels.
     */
    private int rowCount = 4;
    private int columnCount = 4;

    private int keyboardKind = KIND_SEARCH;
    /**
     * touching selects the pressed colours in onDraw. touchActive lets only one down start a
     * highlight until an up or cancel ends it.
     */
    private boolean touching = false;

    /**
     * Set to true only by setCustomKeys, and nothing shown resets it.
     */
    private boolean hasCustomKeys = false;// 是否自定义键
    private int customKeyCount;// 自定义键的数量
    /**
     * Static, so custom labels set on one instance are shared by all of them.
     */
    private static String[] customKeyLabels;
    private OnClickLinstener clickListener;// 点击事件监听器
    private OnActionClickLinstener actionClickListener;// 操作键点击事件的监听器
    private OnAmountClickListener amountClickListener;// 仓位键点击事件的监听器
    /**
     * Receives the whole field text after each insert or delete, "" after a clear, and the words
     * "hidden" or "search" for those keys.
     */
    private TradeCodeKeyboardClickListener keyClickListener = null;
    private HideKeyboardListener hideListener; // 隐藏监听器
    private long downTime;// 按下的时间
    /**
     * handleTouch is fed downX/downY, not the up point. upX/upY are only used for the movement
     * check.
     */
    private float downX, downY, upX, upY;// 按下与抬起的坐标点

    private boolean touchActive = false;

    public interface OnClickLinstener {
        void onClick(String label);
    }

    public interface OnActionClickLinstener {
        void onActionClick(String action);
    }

    public interface OnAmountClickListener {
        void onAmountClick(String percent);
    }

    public interface TradeCodeKeyboardClickListener {
        void onKeyClick(String value);
    }

    public interface HideKeyboardListener {
        void onHide();
    }

    public QwMultiKeyBoardView(Context context) {
        // Defaults to the search grid.
        this(context, KIND_SEARCH);
    }

    public QwMultiKeyBoardView(Context context, int kind) {
        super(context);
        // keyboardHeight is still zero here, so initialize falls back to a third of the screen
        // height.
        keyboardKind = kind;
        initialize(context);
        setKeyboardKind(keyboardKind);
    }

    public QwMultiKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default height of 180dp in pixels, for example 540 px at density 3, used when no
        // layout_height attribute is read.
        keyboardHeight = (int) (180 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("kind".equals(attrs.getAttributeName(i))) {
                String mode = attrs.getAttributeValue(i);
                // A missing or empty kind means search. An unrecognised string leaves keyboardKind
                // at its default.
                if (TextUtils.isEmpty(mode)) {
                    mode = "search";
                }
                if (mode.equals("search")) {
                    keyboardKind = KIND_SEARCH;
                } else if (mode.equals("qwert")) {
                    keyboardKind = KIND_QWERT;
                } else if (mode.equals("amount")) {
                    keyboardKind = KIND_AMOUNT;
                } else if (mode.equals("price")) {
                    keyboardKind = KIND_PRICE;
                }
            } else if ("layout_height".equals(attrs.getAttributeName(i))) {
                keyboardHeight = (int) (attrs.getAttributeIntValue(i, 180) * getResources().getDisplayMetrics().density);
                // The loop goes on past layout_height, so a kind attribute listed after it is
                // still read.
            }
        }
        initialize(context);
        setKeyboardKind(keyboardKind);
    }

    private void initialize(Context context) {
        this.context = context;
        // Key widths come from the display width captured here, not from the view's measured
        // width.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Every key height in setKeyboardKind is derived from this value, so initialize must run
        // before setKeyboardKind. A positive height assigned before this call is kept.
        if (keyboardHeight <= 0) {
            keyboardHeight = getResources().getDisplayMetrics().heightPixels / 3;
        }

        fillPaint = new Paint();
        textPaint = new TextPaint();
        bitmapPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // White key fill. onDraw switches between this and the pressed grey per key.
        fillPaint.setColor(Color.parseColor("#ffffffff"));

        fillPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#ff000000"));
        // At density 2.75, for example, this gives 60.5 px.
        textSizePx = 22 * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textSizePx);

        bitmapPaint.setAntiAlias(true);

        scratchRect = new Rect();
        pressedRect = new Rect();
        bitmapScale = (float) getResources().getDisplayMetrics().widthPixels
                / (float) 1080;
        // The three icons are decoded and then resized by bitmapScale. upcaseIcon is loaded only
        // here.
        hideKeyIcon = loadBitmap(R.drawable.hltkb_trade_keyboard_flag);
        hideKeyIcon = scaleBitmap(hideKeyIcon);
        upcaseIcon = loadBitmap(R.drawable.hlkb_keyboard_btn_upcase);
        upcaseIcon = scaleBitmap(upcaseIcon);
        deleteIcon = loadBitmap(R.drawable.hlkb_keyboard_btn_delet);
        deleteIcon = scaleBitmap(deleteIcon);
        setClickable(true);
    }

    // 设置键盘的类型
    // 0表示字母和数字，1表示qwert键盘，2表示数量键盘，3表示价格键盘
    public void setKeyboardKind(int kind) {
        // Recomputes gaps, grid size and key dimensions for the chosen kind, then invalidates. The
        // cached QWERTY rects are not cleared, so they keep the sizes from their first draw.
        keyboardKind = kind;
        if (kind == KIND_SEARCH) {
            horizontalGap = 1;
            verticalGap = 1;
            rowCount = 4;
            columnCount = 4;
            // The search kind splits the height evenly without subtracting gaps. With custom keys
            // one extra column is reserved at the left, for example 1080 / 5 = 216 px instead of
            // 1080 / 4 = 270 px.
            keyHeight = keyboardHeight / rowCount;
            if (hasCustomKeys) {
                keyWidth = screenWidth / (columnCount + 1);
            } else {
                keyWidth = screenWidth / columnCount;
            }
        } else if (kind == KIND_QWERT) {
            rowCount = 4;
            columnCount = 10;
            horizontalGap = (int) (3 * getResources().getDisplayMetrics().density);
            verticalGap = (int) (12 * getResources().getDisplayMetrics().density);
            // Nine inner gaps plus three more gaps of side margin. For example, with a 1080 px
            // width and density 3 (hgap 9, vgap 36), the key is (1080 - 81 - 27) / 10 = 97 px.
            // With height 540 the key height is (540 - 108 - 24) / 4 = 102 px.
            keyWidth = (screenWidth - (columnCount - 1) * horizontalGap - horizontalGap * 3) / columnCount;
            keyHeight = (keyboardHeight - (rowCount - 1) * verticalGap - verticalGap * 2 / 3) / rowCount;
            // Each switch to QWERTY decodes all five nine-patch bitmaps again and builds each
            // NinePatch from the bitmap's own chunk.
            Bitmap bitmap = loadBitmap(R.drawable.hlkb_keyboard_but_a1);
            keyBackground = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            bitmap = loadBitmap(R.drawable.hlkb_keyboard_but_a2);
            functionKeyBackground = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            bitmap = loadBitmap(R.drawable.hlkb_keyboard_but_a3);
            keyPressedBackground = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            bitmap = loadBitmap(R.drawable.hlkb_keyboard_but_a4);
            searchKeyBackground = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            bitmap = loadBitmap(R.drawable.hlkb_keyboard_but_a4_selected);
            searchKeyPressedBackground = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
        } else if (kind == KIND_AMOUNT) {
            rowCount = 4;
            columnCount = 5;
            horizontalGap = 1;
            verticalGap = 1;
            // For example, (1080 - 4) / 5 = 215 px wide and (540 - 3) / 4 = 134 px high.
            keyWidth = (screenWidth - (columnCount - 1) * horizontalGap) / columnCount;
            keyHeight = (keyboardHeight - (rowCount - 1) * verticalGap) / rowCount;
        } else if (kind == KIND_PRICE) {
            rowCount = 4;
            columnCount = 4;
            horizontalGap = 1;
            verticalGap = 1;
            keyWidth = (screenWidth - (columnCount - 1) * horizontalGap) / columnCount;
            keyHeight = (keyboardHeight - (rowCount - 1) * verticalGap) / rowCount;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 如果不为qwert键盘
        if (keyboardKind != KIND_QWERT) {
            // 画键盘的主体部位
            float zeroTextLength = textPaint.measureText("0");
            // This writes to the shared static array on every draw, so the label handleTouch reads
            // at index 12 follows the kind that was drawn last.
            if (keyboardKind == KIND_SEARCH) {
                keyLabels[12] = "ABC";
            } else if (keyboardKind == KIND_PRICE) {// 价格键盘的第12个键应该为点
                keyLabels[12] = ".";
            }
            // 第一列是固定的
            int initX = 0;
            // The custom column fills x from 0 to keyWidth, and the main grid is shifted right by
            // initX.
            if (hasCustomKeys) {
                initX = keyWidth;
                for (int j = 0; j < customKeyCount; j++) {
                    float width = textPaint.measureText(customKeyLabels[j]);
                    // 按下状态
                    if (touching && pressedRect.contains(1, customRowHeight * j + 1)) {
                        fillPaint.setColor(Color.parseColor("#FFEBEBEB"));
                    } else {
                        // 普通状态
                        fillPaint.setColor(Color.parseColor("#FFFFFFFF"));
                    }
                    // The -1 on right and bottom leaves a one-pixel seam between custom keys.
                    canvas.drawRect((float) 0,
                            (float) (j * customRowHeight),
                            (float) (keyWidth - 1),
                            (float) ((j + 1) * customRowHeight - 1),
                            fillPaint);
                    canvas.drawText(customKeyLabels[j],
                            (0 + (keyWidth - width) / 2),
                            (j * customRowHeight + customRowHeight / 2 + textSizePx / 3), textPaint);
                }
            }
            // Both offsets are zero for the first row and column and become the gap afterwards.
            // Only keys after the first are inset, and right and bottom edges are never inset.
            int rowVerticalGap = 0;
            for (int i = 0; i < rowCount; i++) {
                int columnHorizontalGap = 0;
                for (int j = 0; j < columnCount; j++) {
                    String keyText = "";
                    if (keyboardKind == KIND_AMOUNT) {
                        keyText = amountKeyLabels[i * columnCount + j];
                    } else {
                        keyText = keyLabels[i * columnCount + j];
                    }
                    // True for every cell except the right-hand cell of the last two rows. Those
                    // two cells make one blue confirm key, drawn once from row 2 down to (i + 2) *
                    // keyHeight. The cell in row 3 is skipped. In a 4x4 grid, cell (2,3) paints
                    // from 2 * keyHeight + gap to 4 * keyHeight.
                    if (i != rowCount - 2 && i != rowCount - 1 || j != columnCount - 1) {
                        // 按下状态
                        if (touching && pressedRect.contains(initX + j * keyWidth + columnHorizontalGap + 1, i * keyHeight + rowVerticalGap + 1)) {
                            fillPaint.setColor(Color.parseColor("#FFEBEBEB"));
                        } else {
                            // 普通状态
                            fillPaint.setColor(Color.parseColor("#FFFFFFFF"));
                        }
                        canvas.drawRect((float) (initX + j * keyWidth + columnHorizontalGap),
                                ((float) i * keyHeight + rowVerticalGap),
                                (float) ((initX + (j + 1) * keyWidth)),
                                (float) (((i + 1) * keyHeight)),
                                fillPaint);
                    } else if (i != 3) {
                        if (touching && pressedRect.contains(initX + j * keyWidth + columnHorizontalGap + 1, i * keyHeight + rowVerticalGap + 1)) {
                            fillPaint.setColor(Color.parseColor("#FF3D80CC"));
                        } else {
                            fillPaint.setColor(Color.parseColor("#FF4A90E2"));
                        }
                        canvas.drawRect(
                                (float) (initX + j * keyWidth + columnHorizontalGap),
                                ((float) i * keyHeight + rowVerticalGap),
                                (float) ((initX + (j + 1) * keyWidth)),
                                (float) (((i + 2) * keyHeight)),
                                fillPaint);
                    }

                    // Icons are chosen by substring: any label containing "d" gets the delete icon
                    // and any containing "k" gets the hide icon. All other labels are drawn as
                    // text.
                    float width = textPaint.measureText(keyText);
                    if (i != rowCount - 2 && i != rowCount - 1 || j != columnCount - 1) {
                        if (keyText.contains("d")) {
                            canvas.drawBitmap(deleteIcon, (float) (initX + j * keyWidth + columnHorizontalGap
                                            + (keyWidth - deleteIcon.getWidth()) / 2),
                                    (float) (i * keyHeight + rowVerticalGap + (keyHeight - deleteIcon.getHeight()) / 2),
                                    bitmapPaint);
                        } else if (keyText.contains("k")) {
                            // 画隐藏键盘的图标
                            canvas.drawBitmap(hideKeyIcon, (float) (initX + j * keyWidth + columnHorizontalGap
                                            + (keyWidth - hideKeyIcon.getWidth()) / 2),
                                    (float) (i * keyHeight + rowVerticalGap + (keyHeight - hideKeyIcon.getHeight()) / 2),
                                    bitmapPaint);
                        } else {
                            // Black is set again here because the confirm key label below sets the
                            // paint to white.
                            textPaint.setColor(Color.parseColor("#FF000000"));

                            canvas.drawText(keyText,
                                    (float) (initX + j * keyWidth + columnHorizontalGap + (keyWidth - width) / 2),
                                    ((float) i * keyHeight + rowVerticalGap + keyHeight / 2 + textSizePx / 3),
                                    textPaint);
                        }
                    } else if (i != 3) {
                        textPaint.setColor(Color.parseColor("#FFFFFFFF"));
                        // The baseline sits on the boundary between the two merged rows, so the
                        // label is vertically centred in the tall key.
                        canvas.drawText(keyText,
                                (float) (initX + j * keyWidth + columnHorizontalGap + (keyWidth - width) / 2),
                                ((float) ((i + 1) * keyHeight) + rowVerticalGap + textSizePx / 3),
                                textPaint);
                    }
                    // No gap is set after the last column or row, so the offsets only ever hold 0
                    // or the gap.
                    if (j != columnCount - 1)
                        columnHorizontalGap = horizontalGap;
                }
                if (i != rowCount - 1)
                    rowVerticalGap = verticalGap;
            }

        } else {/* 特殊处理qwert键盘 */
            String fakeChar;
            Rect rect;
            // 第一排

            float width;
            int left, top, right, bottom;
            // The first QWERTY row starts two thirds of a vertical gap down, for example 24 px
            // when vgap is 36.
            int initYAMark = verticalGap * 2 / 3;
            for (int i = 0; i < qwertyRow.length; i++) {
                fakeChar = qwertyRow[i];
                width = textPaint.measureText(fakeChar);
                // Centres ten keys and nine gaps. For example, (1080 - 970 - 81) / 2 = 14 px of
                // left margin.
                int TCodeInintXAMark = (screenWidth - keyWidth * 10 - horizontalGap * 9) / 2;
                if (qwertyKeyRects[i] == null) {
                    left = i * (keyWidth + horizontalGap) + TCodeInintXAMark;
                    top = initYAMark;
                    right = (keyWidth + horizontalGap) * i + TCodeInintXAMark + keyWidth;
                    bottom = initYAMark + keyHeight;
                    rect = new Rect(left, top, right, bottom);
                    qwertyKeyRects[i] = rect;
                }
                // Every key in this row shares the same top, so the probe uses initYAMark
                // directly.
                if (touching && pressedRect.contains(qwertyKeyRects[i].left + 1, initYAMark + 1)) {
                    keyPressedBackground.draw(canvas, qwertyKeyRects[i]);
                } else {
                    keyBackground.draw(canvas, qwertyKeyRects[i]);
                }

                // The label x uses its own formula, not the cached rect, so changing one does not
                // move the other.
                canvas.drawText(fakeChar, i * keyWidth + (int) (horizontalGap * (i + 1.5d))
                        + (keyWidth - width) / 2,
                        keyHeight / 2 + initYAMark + textSizePx / 3, textPaint);
            }
            initYAMark += keyHeight + verticalGap;

            // 第二排
            int TCodeInintXAMark = (screenWidth - keyWidth * 9 - horizontalGap * 8) / 2;
            // Moves to the second row's top. For example, 24 + 102 + 36 = 162, then 162 - 24 + 18
            // = 156, which is keyHeight plus one and a half gaps.
            initYAMark = initYAMark - verticalGap * 2 / 3 + verticalGap / 2;
            for (int i = 0; i < asdfRow.length; i++) {
                left = TCodeInintXAMark + i * (horizontalGap + keyWidth);
                top = initYAMark;
                right = TCodeInintXAMark + (i + 1) * keyWidth + i * horizontalGap;
                bottom = initYAMark + keyHeight;
                if (asdfKeyRects[i] == null) {
                    rect = new Rect(left, top, right, bottom);
                    asdfKeyRects[i] = rect;
                }
                if (touching && pressedRect.contains(asdfKeyRects[i].left + 1, asdfKeyRects[i].top + 1)) {
                    keyPressedBackground.draw(canvas, asdfKeyRects[i]);
                } else {
                    keyBackground.draw(canvas, asdfKeyRects[i]);
                }
                float widths = textPaint.measureText(asdfRow[i]);
                canvas.drawText(asdfRow[i], ((keyWidth + horizontalGap) * i + TCodeInintXAMark) + (keyWidth - widths) / 2,
                        (verticalGap * 5 / 3 + keyHeight) + keyHeight / 2 + textSizePx / 3, textPaint);
            }

            // zxcv排
            int zxcvFunctionKeyWidth = (int) (keyWidth * 1.3f);// zxcv中两侧功能键的宽度
            // For example, (102 + 36) * 2 + 18 = 294 px.
            top = (keyHeight + verticalGap) * 2 + verticalGap / 2;
            bottom = top + keyHeight;
            // screenWidth / 2 is integer division. For example, 540 - 27 = 513 and x = (int) (513
            // - 339.5) = 173, so Z spans 173 to 270 and each later letter starts 106 px further
            // right.
            double width2 = screenWidth / 2 - horizontalGap * 3;
            int x = (int) (width2 - keyWidth * 3.5);
            for (int i = 0; i < 9; i++) {
                if (i == 0) {
                    left = horizontalGap;
                    right = left + zxcvFunctionKeyWidth;
                    if (zxcvKeyRects[0] == null) {
                        rect = new Rect(left, top, right, bottom);
                        zxcvKeyRects[0] = rect;
                    }
                    // The shift key has no pressed drawing, and handleTouch ignores it.
                    functionKeyBackground.draw(canvas, zxcvKeyRects[0]);
                    canvas.drawBitmap(upcaseIcon, (float) (zxcvKeyRects[0].left + (zxcvFunctionKeyWidth - upcaseIcon.getWidth()) / 2),
                            (float) (zxcvKeyRects[0].top + (keyHeight - upcaseIcon.getHeight()) / 2), bitmapPaint);
                } else if (i == 8) {
                    left = screenWidth - horizontalGap - zxcvFunctionKeyWidth;
                    right = left + zxcvFunctionKeyWidth;
                    if (zxcvKeyRects[8] == null) {
                        rect = new Rect(left, top, right, bottom);
                        zxcvKeyRects[8] = rect;
                    }
                    if (touching && pressedRect.contains(zxcvKeyRects[8].left + 1, zxcvKeyRects[8].top + 1)) {
                        keyPressedBackground.draw(canvas, zxcvKeyRects[8]);
                    } else {
                        functionKeyBackground.draw(canvas, zxcvKeyRects[8]);
                    }

                    canvas.drawBitmap(deleteIcon, (float) (zxcvKeyRects[8].left + (zxcvFunctionKeyWidth - deleteIcon.getWidth()) / 2),
                            (float) (zxcvKeyRects[8].top + (keyHeight - deleteIcon.getHeight()) / 2), bitmapPaint);
                } else {
                    left = x + (i - 1) * (horizontalGap + keyWidth);
                    right = left + keyWidth;
                    if (zxcvKeyRects[i] == null) {
                        rect = new Rect(left, top, right, bottom);
                        zxcvKeyRects[i] = rect;
                    }
                    // The probe uses the shift key's top because all keys in this row share it.
                    if (touching && pressedRect.contains(zxcvKeyRects[i].left + 1, zxcvKeyRects[0].top + 1)) {
                        keyPressedBackground.draw(canvas, zxcvKeyRects[i]);
                    } else {
                        keyBackground.draw(canvas, zxcvKeyRects[i]);
                    }
                    fakeChar = zxcvRow[i];
                    width = textPaint.measureText(fakeChar);
                    // (vgap + keyHeight) * 5 / 2, for example 138 * 5 / 2 = 345, is the vertical
                    // centre of this row.
                    canvas.drawText(fakeChar, x + (i - 1) * (horizontalGap + keyWidth) + (keyWidth - width) / 2, (verticalGap + keyHeight) * 5 / 2
                            + textSizePx / 3, textPaint);
                }
            }

            // 底排
            canvas.save();
            fakeChar = bottomRowLabels[0];
            width = textPaint.measureText(fakeChar);

            // 123的宽度是键宽度的2.5倍
            int one23KeyWidth = (int) (keyWidth * 2.5f);

            int badInitX = horizontalGap;
            // Bottom row top, for example 138 * 3 + 18 = 432, so the keys end at 534 within a 540
            // px view.
            int badInitY = (keyHeight + verticalGap) * 3 + verticalGap / 2;

            if (bottomKeyRects[0] == null) {
                bottomKeyRects[0] = new Rect(badInitX, badInitY, one23KeyWidth + badInitX, keyHeight + badInitY);
            }
            functionKeyBackground.draw(canvas, bottomKeyRects[0]);
            canvas.drawText(fakeChar, badInitX + (one23KeyWidth - width) / 2, (verticalGap + keyHeight) * 7
                    / 2 + textSizePx / 3, textPaint);
            // 清空
            badInitX = horizontalGap * 2 + one23KeyWidth;
            if (bottomKeyRects[1] == null) {
                // The clear key spans from 2 * hgap + 242 = 260 to (int) (97 * 6.9) + 18 = 687 in
                // the example.
                bottomKeyRects[1] = new Rect(badInitX, badInitY,
                        (int) (keyWidth * 6.9f) + horizontalGap * 2, badInitY + keyHeight);
            }
            if (touching && pressedRect.contains(bottomKeyRects[1].left + 1, bottomKeyRects[1].top + 1)) {
                keyPressedBackground.draw(canvas, bottomKeyRects[1]);
            } else {
                keyBackground.draw(canvas, bottomKeyRects[1]);
            }

            fakeChar = "清 空";
            width = textPaint.measureText(fakeChar);
            // The label is centred over 4.4 key widths from the key's left, which matches the
            // rect's width of about 427 px in the example.
            canvas.drawText(fakeChar, bottomKeyRects[1].left + (keyWidth * 4.4f - width) / 2,
                    (verticalGap + keyHeight) * 7 / 2 + textSizePx / 3, textPaint);

            // 键盘消失
            badInitX = horizontalGap * 3 + (int) (keyWidth * 6.9f);
            if (bottomKeyRects[2] == null) {
                // The hide key spans from 27 + 669 = 696 to 27 + 795 = 822 in the example. The
                // icon is centred over 1.3 key widths, which is that width.
                bottomKeyRects[2] = new Rect(badInitX, badInitY,
                        horizontalGap * 3 + (int) (keyWidth * 8.2f), badInitY + keyHeight);
            }
            keyBackground.draw(canvas, bottomKeyRects[2]);
            canvas.drawBitmap(hideKeyIcon,
                    ((float) bottomKeyRects[2].left + ((float) keyWidth * 1.3f - hideKeyIcon.getWidth()) / 2f),
                    (float) (bottomKeyRects[2].top + (keyHeight - hideKeyIcon.getHeight()) / 2),
                    bitmapPaint);

            // 搜索
            fakeChar = bottomRowLabels[3];
            width = textPaint.measureText(fakeChar);
            // screenWidth-horizontalGap-keyWidth*2.4f:右侧功能键的初始坐标
            int searchKeyWidth = (int) (keyWidth * 2.4f);
            if (bottomKeyRects[3] == null) {
                bottomKeyRects[3] = new Rect(screenWidth - horizontalGap - searchKeyWidth,
                        badInitY, screenWidth - horizontalGap,
                        keyHeight + badInitY);
            }

            if (touching && pressedRect.contains(bottomKeyRects[3].left + 1, bottomKeyRects[3].top + 1)) {
                searchKeyPressedBackground.draw(canvas, bottomKeyRects[3]);
            } else {
                searchKeyBackground.draw(canvas, bottomKeyRects[3]);
            }
            // White text on the search key, then back to black so the next draw starts black.
            textPaint.setColor(Color.parseColor("#ffffff"));
            canvas.drawText(fakeChar, screenWidth - horizontalGap - searchKeyWidth + (searchKeyWidth - width) / 2,
                    (verticalGap + keyHeight) * 7 / 2 + textSizePx / 3, textPaint);
            textPaint.setColor(Color.parseColor("#000000"));

        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the parent's height mode but replaces the size with keyboardHeight. Width passes
        // through unchanged.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(keyboardHeight, heightMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private Bitmap loadBitmap(int resId) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_4444 uses half the memory of ARGB_8888 for these icons and key images.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;

        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(resId);
            // Any exception is printed and null is returned. The stream is closed in finally
            // whether decoding succeeded or not.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public Bitmap scaleBitmap(Bitmap bitmap) {
        // At exactly scale 1 the same bitmap is returned. Otherwise a filtered copy is made, at
        // least 1x1 px, so a tiny icon on a narrow screen never gets a zero size.
        if (bitmapScale != 1.0) {
            int width = (int) (bitmap.getWidth() * bitmapScale);
            int height = (int) (bitmap.getHeight() * bitmapScale);
            if (width <= 0) {
                width = 1;
            }
            if (height <= 0) {
                height = 1;
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } else {
            return bitmap;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                downX = event.getX();// 按下的坐标
                downY = event.getY();
                // touchActive stops a second down from moving the highlight before the first touch
                // ends.
                if (!touchActive) {
                    touching = true;
                    // findKeyRect can return null, so only a non-null rect is invalidated. Only
                    // that area is redrawn.
                    pressedRect = findKeyRect(downX, downY);
                    if (pressedRect != null)
                        invalidate(pressedRect);
                    touchActive = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchActive) {
                    touching = false;
                    if (pressedRect != null)
                        invalidate(pressedRect);
                    touchActive = false;
                }
                // Both time and distance must hold. For example, down at (100, 50), up at (108,
                // 55) after 200 ms is a press, while a 12 px slide or a 350 ms hold is not.
                if ((System.currentTimeMillis() - downTime) < CLICK_TIMEOUT_MS) {
                    upX = event.getX();// 抬起的坐标
                    upY = event.getY();
                    if (Math.abs(downX - upX) < 10 && Math.abs(downY - upY) < 10) {
                        handleTouch(downX, downY);// 由按下的坐标进行计算
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchActive) {
                    touching = false;
                    if (pressedRect != null)
                        invalidate(pressedRect);
                    touchActive = false;
                }
                break;
        }

        // The view is clickable, so View.onTouchEvent consumes the stream and later moves and the
        // up keep arriving here.
        return super.onTouchEvent(event);
    }

    public void setClickListener(OnClickLinstener clickListener) {
        this.clickListener = clickListener;
    }

    public void setActionClickListener(OnActionClickLinstener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    public void setAmountClickListener(OnAmountClickListener amountClickListener) {
        this.amountClickListener = amountClickListener;
    }

    private void handleTouch(float x, float y) {
        if (keyboardKind == KIND_QWERT) {
            // Row index from y, for example y = 200 with 102 + 36 gives row 1. Rows at 3 or beyond
            // fall to the bottom-row branch.
            int middle = (int) (y / (keyHeight + verticalGap));
            if (middle == 0) {
                if (x < horizontalGap || x > (screenWidth - horizontalGap))
                    return;
                // The first row ignores the centring margin used when drawing. For example, x =
                // 120 gives (120 - 9) / 106 = 1, which is "W".
                int index = (int) ((x - horizontalGap) / (keyWidth + horizontalGap));
                if (index >= qwertyRow.length)
                    return;
                insertText(qwertyRow[index]);
            } else if (middle == 1) {
                int paddingX = (screenWidth - keyWidth * 9 - horizontalGap * 8) / 2;
                if (x < paddingX || x > (screenWidth - paddingX))
                    return;
                // 定位到相应键盘的XY坐标
                int index = (int) ((x - paddingX) / (keyWidth + horizontalGap));
                insertText(asdfRow[index]);
            } else if (middle == 2) {
                if (x < horizontalGap || x > (screenWidth - horizontalGap))
                    return;
                // This reads the cached rects, so it needs a QWERTY draw to have filled them. Taps
                // in the spaces beside the shift and delete keys do nothing.
                if (x > zxcvKeyRects[0].right && x < zxcvKeyRects[1].left || x > zxcvKeyRects[7].right && x < zxcvKeyRects[8].left)
                    return;
                if (x < ((keyWidth * 1.3 + horizontalGap))) {
                    // 上档键不做处理
                    return;
                } else if (x > (screenWidth - keyWidth * 1.3 - horizontalGap)) {
                    // 删除
                    deleteBackward();
                    return;
                }
                // The same origin as onDraw. For example, x = 300 gives (300 - 173) / 106 = 1,
                // plus 1 is 2, which is "X".
                double paddingX = screenWidth / 2 - horizontalGap * 3;
                double keyWidth1 = keyWidth;
                int paddingX1 = (int) (paddingX - keyWidth1 * 3.5);
                // 定位到相应键盘的XY坐标
                int index = (int) ((x - paddingX1) / (keyWidth + horizontalGap)) + 1;
                insertText(zxcvRow[index]);
            } else {
                if (x < horizontalGap || x > (screenWidth - horizontalGap))
                    return;
                // These bottom-row thresholds (2.5, 6.9 and 8.2 key widths) match the
                // bottomKeyRects drawn in onDraw but are separate numbers. Changing one does not
                // move the other.
                if (x < ((keyWidth) * 2.5 + horizontalGap)) {
                    // 退出qwert键盘，切换到数字
                    setKeyboardKind(KIND_SEARCH);
                    return;
                } else if (x < (keyWidth * 6.9f + horizontalGap * 2)) {// 清空
                    clearInput();
                    return;
                } else if (x < (keyWidth * 8.2f + horizontalGap * 3)) {// 隐藏键盘
                    // 通知其他组件键盘即将隐藏
                    if (keyClickListener != null) {
                        // Listeners hear "hidden" before the view goes GONE, and hideListener
                        // hears about it afterwards.
                        keyClickListener.onKeyClick("hidden");
                    }
                    hideKeyboard();
                    if (hideListener != null) {
                        hideListener.onHide();
                    }
                    return;
                } else if (x >= (screenWidth - horizontalGap - (int) (keyWidth * 2.4f)) && x < (screenWidth - horizontalGap)) {// 搜索
                    // Search notifies both listeners but leaves the keyboard visible and the text
                    // unchanged.
                    if (keyClickListener != null) {
                        keyClickListener.onKeyClick("search");
                    }
                    if (actionClickListener != null) {
                        actionClickListener.onActionClick("搜索");
                    }
                }
            }
        } else {
            // row is computed from x and column from y, so row is the horizontal index and column
            // the vertical one. In the amount example, x = 500 gives 500 / 216 = 2 and y = 300
            // gives 300 / 135 = 2, so the index is 2 * 5 + 2 = 12, which is "8".
            int row = (int) (x / (keyWidth + horizontalGap));
            int column = (int) (y / (keyHeight + verticalGap));
            String keyText = "";
            if (hasCustomKeys) {
                // The custom column's row index comes from its own row height.
                int m = (int) (y / (customRowHeight + verticalGap));
                if (this.keyboardKind == KIND_AMOUNT) {
                    keyText = amountKeyLabels[column * columnCount + row];
                    if (row == 0) {
                        if (amountClickListener != null) {
                            amountClickListener.onAmountClick(keyText);
                        }
                        return;
                    }
                } else if (this.keyboardKind == KIND_SEARCH) {
                    // A custom label then goes through the same substring checks, so one
                    // containing "d", "清", "k", "A" or "确" acts as that key instead of being
                    // inserted.
                    if (row == 0) {
                        keyText = customKeyLabels[m];
                    } else {
                        // The custom column takes horizontal index 0, so grid labels shift left by
                        // one.
                        keyText = keyLabels[column * columnCount + row - 1];
                    }
                } else {
                    keyText = keyLabels[column * columnCount + row];
                }
            } else {
                if (this.keyboardKind == KIND_AMOUNT) {
                    keyText = amountKeyLabels[column * columnCount + row];
                    if (row == 0) {
                        if (amountClickListener != null) {
                            amountClickListener.onAmountClick(keyText);
                        }
                        return;
                    }
                } else {
                    keyText = keyLabels[column * columnCount + row];
                }
            }
            // 是否删除操作键
            if (keyText.contains("d")) {
                deleteBackward();
                return;
            }

            // 是否清空
            if (keyText.contains("清")) {
                clearInput();
                return;
            }
            // 是否隐藏键盘
            if (keyText.contains("k")) {
                // 通知其他组件键盘即将隐藏
                if (keyClickListener != null) {
                    keyClickListener.onKeyClick("hidden");
                }
                hideKeyboard();
                if (hideListener != null) {
                    hideListener.onHide();
                }
                return;
            }
            // 是否切换到qwert键盘
            if (keyText.contains("A")) {
                setKeyboardKind(KIND_QWERT);
                return;
            }

            // The confirm key ends input the same way as the hide key.
            if (keyText.contains("确")) {
                // 通知其他组件键盘即将隐藏
                if (keyClickListener != null) {
                    keyClickListener.onKeyClick("hidden");
                }
                hideKeyboard();
                if (hideListener != null) {
                    hideListener.onHide();
                }
                return;
            }
            insertText(keyText);
        }
    }

    public EditText getTargetEditText() {
        return targetEditText;
    }

    public void setTargetEditText(EditText targetEditText) {
        this.targetEditText = targetEditText;
    }

    public void hideKeyboard() {
        // Only changes visibility. The listeners are notified by handleTouch.
        setVisibility(View.GONE);
    }

    public void setKeyClickListener(TradeCodeKeyboardClickListener keyClickListener) {
        this.keyClickListener = keyClickListener;
    }

    public void showKeyboard() {
        setVisibility(View.VISIBLE);
    }

    private void deleteBackward() {
        if (targetEditText != null) {
            // Deletes one character before selectionStart. Nothing is deleted at position 0, but
            // the listener is still sent the text.
            Editable editable = targetEditText.getEditableText();
            int cur = targetEditText.getSelectionStart();
            if (cur > 0) {
                editable.delete(cur - 1, cur);
            }
            if (keyClickListener != null) {
                keyClickListener.onKeyClick(editable.toString());
            }
        }
    }

    public void clearInput() {
        if (targetEditText != null) {
            Editable editable = targetEditText.getEditableText();
            // The listener hears "" even when no EditText is attached.
            editable.clear();
        }
        if (keyClickListener != null) {
            keyClickListener.onKeyClick("");
        }
    }

    private void insertText(CharSequence text) {
        if (targetEditText != null) {
            int cur = targetEditText.getSelectionStart();
            Editable editable = targetEditText.getEditableText();
            // Inserts at selectionStart, so a selected range is not replaced. When the selection
            // start is -1 nothing is inserted, but the listener still receives the current text.
            if (cur > -1) {
                editable.insert(cur, text);
            }
            if (keyClickListener != null) {
                keyClickListener.onKeyClick(editable.toString());
            }
        }
    }

    private Rect findKeyRect(float downX, float downY) {
        Rect rect = new Rect();
        // 如果不为qwert键盘
        if (keyboardKind != KIND_QWERT) {
            // Grid rects are inset by the gap only on the top and left. In the amount example,
            // cell (2, 2) spans 431 to 645 by 269 to 402, and onDraw's probe one pixel inside the
            // key falls within it.
            int row = (int) (downX / (keyWidth + horizontalGap));
            int column = (int) (downY / (keyHeight + verticalGap));
            if (hasCustomKeys) {
                int m = (int) (downY / (customRowHeight + verticalGap));
                // The custom column spans 0 to keyWidth at the custom row's height.
                if (row == 0) {
                    // 按第一列的处理
                    rect.set(0, m * customRowHeight + verticalGap,
                            keyWidth, (m + 1) * customRowHeight);
                } else {
                    rect.set(row * keyWidth + horizontalGap,
                            column * keyHeight + verticalGap,
                            (row + 1) * keyWidth,
                            (column + 1) * keyHeight);
                }
            } else {
                rect.set(row * keyWidth + horizontalGap,
                        column * keyHeight + verticalGap,
                        (row + 1) * keyWidth,
                        (column + 1) * keyHeight);
            }
        } else {/* 特殊处理qwert键盘 */
            int level = (int) (downY / (keyHeight + verticalGap));
            if (level == 0) {
                if (downX < horizontalGap || downX > (screenWidth - horizontalGap))
                    return null;
                int index = (int) ((downX - horizontalGap) / (keyWidth + horizontalGap));
                if (index >= qwertyKeyRects.length)
                    return null;
                // Copies the cached rect, so pressedRect never aliases it. The cached rects must
                // exist, which needs an earlier QWERTY draw.
                rect = new Rect(qwertyKeyRects[index]);
            } else if (level == 1) {
                int paddingX = (screenWidth - keyWidth * 9 - horizontalGap * 8) / 2;
                if (downX < paddingX || downX > (screenWidth - paddingX))
                    return null;
                // 定位到相应键盘的XY坐标
                int index = (int) ((downX - paddingX) / (keyWidth + horizontalGap));
                rect = new Rect(asdfKeyRects[index]);
            } else if (level == 2) {
                if (downX < horizontalGap || downX > (screenWidth - horizontalGap))
                    return null;
                if (downX > zxcvKeyRects[0].right && downX < zxcvKeyRects[1].left || downX > zxcvKeyRects[7].right && downX < zxcvKeyRects[8].left)
                    return null;
                if (downX < ((keyWidth * 1.3 + horizontalGap))) {
                    // The highlight can land on the shift key's rect, though onDraw never paints
                    // it as pressed.
                    rect = new Rect(zxcvKeyRects[0]);
                } else if (downX > (screenWidth - keyWidth * 1.3 - horizontalGap)) {
                    rect = new Rect(zxcvKeyRects[8]);
                } else {
                    double paddingX = screenWidth / 2 - horizontalGap * 3;
                    double keyWidth1 = keyWidth;
                    int paddingX1 = (int) (paddingX - keyWidth1 * 3.5);
                    // 定位到相应键盘的XY坐标
                    int index = (int) ((downX - paddingX1) / (keyWidth + horizontalGap)) + 1;
                    rect = new Rect(zxcvKeyRects[index]);
                }
            } else {
                if (downX < horizontalGap || downX > (screenWidth - horizontalGap))
                    return null;
                if (downX < ((keyWidth) * 2.5 + horizontalGap)) {
                    rect = new Rect(bottomKeyRects[0]);
                } else if (downX < (keyWidth * 6.9f + horizontalGap * 2)) {// 清空
                    rect = new Rect(bottomKeyRects[1]);
                } else if (downX < (keyWidth * 8.2f + horizontalGap * 3)) {// 隐藏键盘
                    rect = new Rect(bottomKeyRects[2]);
                } else if (downX >= (screenWidth - horizontalGap - (int) (keyWidth * 2.4f)) && downX < (screenWidth - horizontalGap)) {// 搜索
                    rect = new Rect(bottomKeyRects[3]);
                }
            }
        }
        return rect;
    }

    public void setCustomKeys(String[] customKeys) {
        // Only the search kind takes custom keys, and an empty array is ignored. For example,
        // three labels with height 540 give 180 px custom rows.
        if (keyboardKind == KIND_SEARCH) {
            int customCount = customKeys.length;
            if (customCount == 0)
                return;
            hasCustomKeys = true;
            customKeyLabels = new String[customCount];
            for (int i = 0; i < customCount; i++) {
                customKeyLabels[i] = customKeys[i];
            }
            customKeyCount = customCount;
            customRowHeight = keyboardHeight / customKeyCount;
            // Makes room for the extra column, as setKeyboardKind does for the search kind.
            keyWidth = screenWidth / (columnCount + 1);
            invalidate();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads the icons that onDetachedFromWindow recycled, so a view that is detached and
        // attached again can draw them.
        if (deleteIcon == null) {
            deleteIcon = scaleBitmap(loadBitmap(R.drawable.hlkb_keyboard_btn_delet));
        }
        if (hideKeyIcon == null) {
            hideKeyIcon = scaleBitmap(loadBitmap(R.drawable.hltkb_trade_keyboard_flag));
        }
        // A QWERTY view that lost its nine-patches on detach rebuilds them here, and its sizes are
        // recomputed along the way.
        if (keyboardKind == KIND_QWERT && keyBackground == null) {
            setKeyboardKind(KIND_QWERT);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only deleteIcon and hideKeyIcon are recycled; upcaseIcon is kept. After this the view
        // holds no such icons or nine-patches. Icons are loaded in initialize and again in
        // onAttachedToWindow, and nine-patches only by setKeyboardKind(KIND_QWERT).
        if (deleteIcon != null) {
            deleteIcon.recycle();
        }
        deleteIcon = null;
        functionKeyBackground = null;
        keyBackground = null;
        keyPressedBackground = null;
        if (hideKeyIcon != null) {
            hideKeyIcon.recycle();
        }
        hideKeyIcon = null;
        searchKeyBackground = null;
        searchKeyPressedBackground = null;
        System.gc();
    }

    public void setHideListener(HideKeyboardListener hideListener) {
        this.hideListener = hideListener;
    }
}
