/*
 * Tests the tradekeyboard plugin's dispatch and dismiss actions, which show volume, price and
 * search keyboards as windows of their own above the current page. run creates the plugin by
 * reflection from the action name, hands it the JsApi callback and invokes the method named after
 * the dot. Answers from the keyboard collect in the JsApi and are read by waiting for one more
 * after a click or comparing counts after a tap. window finds a keyboard's root among all window
 * views by an id inside it. Each test's page is registered with the page manager; tearDown
 * dismisses all three types and removes it.
 */
package com.wellebex.tradekeyboardgmu;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JsApi;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TradeKeyboardTest {
    /** A page with a focused field; it reports that field as its focus, which Robolectric's Activity does not. */
    public static class Page extends FragmentActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(new EditText(this));
        }

        @Override
        public View getCurrentFocus() {
            return getWindow().getDecorView().findFocus();
        }
    }

    /**
     * Collects every answer the plugin sends; click and tap tell new answers from old ones by the
     * list's size.
     */
    private final JsApi js = new JsApi();
    private Page page;

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Page.class).setup().get();
        // Registered so the keyboard has this page, and its focused field, to open on.
        HybridCore.getInstance().getPageManager().addPage(page);
    }

    @After
    public void tearDown() throws Exception {
        // Dismissing every type, including ones never opened, leaves no keyboard window for the
        // next test.
        for (String type : new String[]{"volume", "price", "search"}) run("tradekeyboard.dismiss", "{type:'" + type + "'}");
        HybridCore.getInstance().getPageManager().removePage(page);
    }

    /** Runs an action as the bridges do and lets the main looper do what it posted. */
    private void run(String action, String params) throws Exception {
        // The action's prefix picks the plugin class, and the part after the first dot is the
        // method, so tradekeyboard.dispatch calls dispatch(JSONObject).
        Object plugin = ClassManager.newInstance(ClassManager.getClass(ClassUtil.getClassFromName(action)));
        ClassManager.invoke(plugin, "setPluginCallback", new Object[]{js}, new Class[]{IPluginCallback.class});
        // A null return from the action fails the test.
        assertNotNull(ClassManager.invoke(plugin, action.substring(action.indexOf('.') + 1), new Object[]{new JSONObject(params)}, new Class[]{JSONObject.class}));
        // Idling runs what the action posted to the main looper, such as adding the keyboard
        // window.
        ShadowLooper.idleMainLooper();
    }

    private static View window(int id) {
        // Searches every window view because each keyboard is its own window rather than part of
        // the page; returns null when none holds the id.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) if (v.findViewById(id) != null) return v;
        return null;
    }

    /** The answer's data as "content|action|index". */
    private String click(View key) throws Exception {
        int n = js.answers.size();
        key.performClick();
        // Waits for exactly one answer beyond those present before the click.
        return answer(js.await(n + 1));
    }

    private static String answer(JSONObject result) throws Exception {
        JSONObject d = result.getJSONObject("data");
        // For example, digit 5 answers "5||-1" and the second custom button answers "||1".
        return d.getString("content") + "|" + d.getString("action") + "|" + d.get("index");
    }

    /** Taps the pad at (x, y); the answer, or null when none came. */
    private String tap(View pad, float x, float y) throws Exception {
        int n = js.answers.size();
        // Down and up at the same point make one tap; the count is checked right after, so only an
        // answer sent during dispatch is seen.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return js.answers.size() > n ? answer(js.answers.get(js.answers.size() - 1)) : null;
    }

    @Test
    public void searchKeyboardOpensOnAPageWithoutFocus() throws Exception {
        // A plain FragmentActivity reports no focused view, unlike Page, so this checks that the
        // search keyboard still opens.
        FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HybridCore.getInstance().getPageManager().addPage(plain);
        try {
            run("tradekeyboard.dispatch", "{type:'search'}");
            assertNotNull(window(R.id.qwMultiKeyBoardView));
        } finally {
            HybridCore.getInstance().getPageManager().removePage(plain);
        }
    }

    @Test
    public void volumeKeyboard() throws Exception {
        run("tradekeyboard.dispatch", "{type:'volume',describe:'可卖 300 股'}");
        View kb = window(R.id.trade_volume_name);
        assertEquals("可卖 300 股", ((TextView) kb.findViewById(R.id.trade_volume_name)).getText().toString());
        // A digit answers its content with no action; the add button answers the plus action with
        // no content.
        assertEquals("5||-1", click(kb.findViewById(R.id.number_button_5)));
        assertEquals("|plus|-1", click(kb.findViewById(R.id.add_button)));
        // Dismiss answers the hidden action and takes the keyboard window away.
        assertEquals("|hidden|-1", answer(js.call("tradekeyboard.dismiss", "{type:'volume'}")));
        assertFalse(kb.isAttachedToWindow());
    }

    @Test
    public void priceKeyboardWithAtMostSixCustomButtons() throws Exception {
        // Seven buttons are passed but only six are added, as the child count shows.
        run("tradekeyboard.dispatch", "{type:'price',buttons:['对手价','最新价','挂单价','涨停','跌停','市价','超额'],describe:'委托价格'}");
        View kb = window(R.id.trade_price_name);
        assertEquals("委托价格", ((TextView) kb.findViewById(R.id.trade_price_name)).getText().toString());
        ViewGroup row = kb.findViewById(R.id.linear);
        assertEquals(6, row.getChildCount());
        assertEquals("最新价", ((TextView) row.getChildAt(1)).getText().toString());
        // A custom button answers its index, 1 for the second, with empty content and action.
        assertEquals("||1", click(row.getChildAt(1)));
        assertEquals(".||-1", click(kb.findViewById(R.id.number_button_ponit)));
        assertEquals("|hidden|-1", answer(js.call("tradekeyboard.dismiss", "{type:'price'}")));
        assertFalse(kb.isAttachedToWindow());
    }

    @Test
    public void searchKeyboardAnswersTheWholeFieldText() throws Exception {
        run("tradekeyboard.dispatch", "{type:'search',content:'60',funcKey:['600','000']}");
        View kb = window(R.id.qwMultiKeyBoardView);
        View pad = kb.findViewById(R.id.qwMultiKeyBoardView);
        DisplayMetrics m = pad.getResources().getDisplayMetrics();
        int height = (int) (180 * m.density);                  // the layout's keyboard height
        // The digit pad is taken as a grid five keys across and four down; each tap lands 5 pixels
        // inside a cell, so column 2, row 3 is the 0 key.
        int w = m.widthPixels / 5 + 1, h = height / 4 + 1;
        // Starting from content 60, the 0 key answers 600, the whole text rather than the key
        // alone.
        assertEquals("600||-1", tap(pad, 2 * w + 5, 3 * h + 5));        // 0
        assertEquals("600600||-1", tap(pad, 5, 5));                     // function key 600
        assertEquals("60060||-1", tap(pad, 4 * w + 5, 5));              // delete
        assertEquals("||-1", tap(pad, 4 * w + 5, h + 5));               // clear
        // ABC switches to the letter layout and sends no answer.
        assertNull(tap(pad, w + 5, 3 * h + 5));                 // ABC
        // The letter layout has ten keys across with twelve 3 dp gaps, so the first key's centre
        // lies one gap plus half a key from the left.
        int gap = (int) (3 * m.density), key = (m.widthPixels - 12 * gap) / 10;
        assertEquals("Q||-1", tap(pad, gap + key / 2, 5));
        assertNull(tap(pad, m.widthPixels - gap - 1, 5));       // right margin of the top row
        // A letter row is a quarter of the height left after three gaps and two thirds of a gap,
        // plus one gap; the fourth row's leftmost key, 123, switches back to digits without an
        // answer.
        int vgap = (int) (12 * m.density), qh = (height - 3 * vgap - vgap * 2 / 3) / 4 + vgap;
        assertNull(tap(pad, gap + 5, 3 * qh + 5));              // 123
        // the system keyboard types into a field on the page; each change answers the whole text
        View switchKey = kb.findViewById(R.id.switch_keyboard);
        switchKey.performClick();
        EditText field = (EditText) page.getWindow().getDecorView().findFocus();
        int n = js.answers.size();
        // The field starts from the text typed so far, Q, so appending 1 answers Q1.
        field.append("1");
        assertEquals("Q1||-1", answer(js.await(n + 1)));
        // A second click takes the field off the page again.
        switchKey.performClick();
        assertFalse(field.isAttachedToWindow());
        // Confirm answers hidden, but the window is removed by a posted step, hence the idle
        // before checking.
        assertEquals("|hidden|-1", tap(pad, 4 * w + 5, 2 * h + 5));      // confirm closes
        ShadowLooper.idleMainLooper();
        assertFalse(kb.isAttachedToWindow());
        // Reopened so that closing through the dismiss action is checked as well as confirm.
        run("tradekeyboard.dispatch", "{type:'search'}");
        kb = window(R.id.qwMultiKeyBoardView);
        run("tradekeyboard.dismiss", "{type:'search'}");
        assertFalse(kb.isAttachedToWindow());
    }

    @Test
    public void missingOrUnknownTypeAnswersItsError() throws Exception {
        // A missing type answers resultCode 10001 and an unknown one 10002, and neither opens a
        // keyboard.
        assertEquals("10001", js.call("tradekeyboard.dispatch", "{}").getString("resultCode"));
        assertEquals("10002", js.call("tradekeyboard.dispatch", "{type:'amount'}").getString("resultCode"));
        assertNull(window(R.id.buttonContainer));
    }

    @Test
    public void gmuStyleColoursTheKeys() throws Exception {
        // With the default style both keyboards colour the name text 0xFF999999 and give digit
        // keys state-list backgrounds.
        run("tradekeyboard.dispatch", "{type:'price'}");
        View kb = window(R.id.trade_price_name);
        assertEquals(0xFF999999, ((TextView) kb.findViewById(R.id.trade_price_name)).getCurrentTextColor());
        assertTrue(kb.findViewById(R.id.number_button_7).getBackground() instanceof StateListDrawable);
        run("tradekeyboard.dispatch", "{type:'volume'}");
        kb = window(R.id.trade_volume_name);
        assertEquals(0xFF999999, ((TextView) kb.findViewById(R.id.trade_volume_name)).getCurrentTextColor());
        assertTrue(kb.findViewById(R.id.number_button_7).getBackground() instanceof StateListDrawable);
    }
}
