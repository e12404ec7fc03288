/*
 * Exercises the safe keyboard plugin through JsApi, which both calls actions and collects, in
 * answers, the replies the plugin sends back later. run() loads the plugin class named by the
 * action, hands it the JsApi as its callback, invokes the method named after the dot, and idles
 * the main looper so the keyboard window appears. keyboard() finds that window among all window
 * views. Keys are clicked through views tagged with their key text, and press() waits for an
 * answer beyond the count taken before clicking. Ciphers are checked by decrypting or hashing with
 * Bouncy Castle.
 */
package com.wellebex.safekeyboardgmu;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JsApi;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM2;
import com.wellebex.safekeyboardgmu.keyboard.SafeInputText;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SafeKeyboardTest {
    /**
     * One provider instance is passed explicitly to every Cipher and MessageDigest lookup, so SM4
     * and SM3 are available without registering it globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private final JsApi js = new JsApi();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Registers the activity as a page; tearDown removes it again so it does not stay in the
        // singleton page manager.
        HybridCore.getInstance().getPageManager().addPage(activity);
    }

    @After
    public void tearDown() throws Exception {
        // Closes any keyboard a failed test left open, so the next test's keyboard() cannot find a
        // stale window.
        if (keyboard() != null) js.call("safekeyboard.finishInput", "{}");
        HybridCore.getInstance().getPageManager().removePage(activity);
    }

    /** Runs an action that answers later, as the bridges do. */
    private void run(String action, String params) throws Exception {
        // The method name is the text after the first dot, e.g. "safekeyboard.showKeyboard"
        // invokes showKeyboard with the parsed params; the call must return non-null.
        Object plugin = ClassManager.newInstance(ClassManager.getClass(ClassUtil.getClassFromName(action)));
        ClassManager.invoke(plugin, "setPluginCallback", new Object[]{js}, new Class[]{IPluginCallback.class});
        assertNotNull(ClassManager.invoke(plugin, action.substring(action.indexOf('.') + 1), new Object[]{new JSONObject(params)}, new Class[]{JSONObject.class}));
        ShadowLooper.idleMainLooper();
    }

    private static View keyboard() {
        // Only the keyboard's layout has R.id.finish; returns null when no such window is
        // attached.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) if (v.findViewById(R.id.finish) != null) return v;
        return null;
    }

    /** Presses the keys of the shown keyboard; returns the last answer's data. */
    private JSONObject press(String... tags) throws Exception {
        // n is counted before any click, so await(n + 1) waits until at least one new answer has
        // arrived.
        int n = js.answers.size();
        for (String tag : tags) keyboard().findViewWithTag(tag).performClick();
        return js.await(n + 1).getJSONObject("data");
    }

    private String typeWith(String mode, String key) throws Exception {
        // The key is spliced into the JSON as given; the hash modes pass an empty one.
        run("safekeyboard.showKeyboard", "{encryptMode:'" + mode + "',secretKey:'" + key + "'}");
        String cipher = press("a", "1").getString("cipherText");
        js.call("safekeyboard.finishInput", "{}");
        return cipher;
    }

    /**
     * The MIME decoder skips line breaks, so wrapped Base64 output decodes too.
     */
    private static String decrypt(String alg, java.security.Key key, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(alg, BC);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), "UTF-8");
    }

    private static String hash(String alg, String text) throws Exception {
        return Hex.toHexString(MessageDigest.getInstance(alg, BC).digest(text.getBytes()));
    }

    @Test
    public void showKeyboardAnswersKeysAndFinishKey() throws Exception {
        // In instantAsterisk mode each typed character shows as "*"; MD5 makes cipherText the hex
        // hash of the plain text.
        run("safekeyboard.showKeyboard", "{keyboardType:'number',textShow:'instantAsterisk',titleText:'交易密码',encryptMode:'MD5'}");
        View kb = keyboard();
        assertEquals("交易密码", ((TextView) kb.findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.VISIBLE, kb.findViewById(R.id.numberpad_kb).getVisibility());
        JSONObject data = press("1", "2");
        assertEquals("**", data.getString("text"));
        assertEquals(1, data.getInt("strength"));
        assertEquals(hash("MD5", "12"), data.getString("cipherText"));
        int n = js.answers.size();
        kb.findViewById(R.id.finish).performClick();
        // Finishing answers inputFinished, detaches the keyboard window, and leaves the activity
        // as its window's callback.
        assertEquals("inputFinished", js.await(n + 1).getJSONObject("data").getString("finishedText"));
        assertFalse(kb.isAttachedToWindow());
        assertSame(activity, activity.getWindow().getCallback());
    }

    @Test
    public void everyEncryptionModeGivesTheTypedTextBack() throws Exception {
        // 16 ASCII bytes give a 128-bit key for both AES and SM4.
        String key = "0123456789abcdef";
        assertEquals("a1", decrypt("AES/ECB/PKCS5Padding", new SecretKeySpec(key.getBytes(), "AES"), typeWith("AES", key)));
        assertEquals("a1", decrypt("SM4/ECB/PKCS5Padding", new SecretKeySpec(key.getBytes(), "SM4"), typeWith("SM4", key)));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair rsa = gen.generateKeyPair();
        // The public key goes over as Base64 of its X.509 encoding, and the private key decrypts.
        String rsaKey = Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
        assertEquals("a1", decrypt("RSA/ECB/PKCS1Padding", rsa.getPrivate(), typeWith("RSA", rsaKey)));
        // Q = d·G on sm2p256v1; the key is passed as hex x "&" hex y, and toString(16) drops
        // leading zeros.
        BigInteger d = new BigInteger(255, new SecureRandom());
        ECPoint q = GMNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize();
        String sm2 = typeWith("SM2", q.getAffineXCoord().toBigInteger().toString(16) + "&" + q.getAffineYCoord().toBigInteger().toString(16));
        assertEquals("a1", new String(new SM2().decrypt(Base64.getMimeDecoder().decode(sm2), d)));
        assertEquals(hash("MD5", "a1"), typeWith("MD5", ""));
        assertEquals(hash("SM3", "a1"), typeWith("SM3", ""));
    }

    @Test
    public void finishInputHidesTheKeyboard() throws Exception {
        run("safekeyboard.showKeyboard", "{}");
        View kb = keyboard();
        assertEquals("inputFinished", js.call("safekeyboard.finishInput", "{}").getJSONObject("data").getString("finishedText"));
        assertFalse(kb.isAttachedToWindow());
    }

    @Test
    public void safeInputTextInALayoutFillsMaskedAndGivesTheCipher() throws Exception {
        // A down and an up on the field open the keyboard. Typed keys appear masked in the field,
        // and getEncryptedText gives their MD5.
        SafeInputText field = new SafeInputText(activity);
        activity.setContentView(field);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        View kb = keyboard();
        kb.findViewWithTag("a").performClick();
        kb.findViewWithTag("b").performClick();
        assertEquals("**", field.getText().toString());
        assertEquals(hash("MD5", "ab"), field.getEncryptedText());
        field.hideKeyboardIfShown();
        ShadowLooper.idleMainLooper();
        assertFalse(kb.isAttachedToWindow());
        // With the keyboard already hidden, onKeyDown returns false for back, so the page handles
        // it.
        assertFalse("back is left to the page", field.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void typingRules() throws Exception {
        // a backspace answers the strength and cipher of what is left
        run("safekeyboard.showKeyboard", "{}");
        // "abcdef1" rates strength 2; a backspace leaves "abcdef", rated 1 and hashed with MD5,
        // which is used when no encryptMode is given.
        assertEquals(2, press("a", "b", "c", "d", "e", "f", "1").getInt("strength"));
        JSONObject data = press("backspace");
        assertEquals(1, data.getInt("strength"));
        assertEquals(hash("MD5", "abcdef"), data.getString("cipherText"));
        js.call("safekeyboard.finishInput", "{}");
        // plain idcard pad with its X key, maxLength, and keys shuffled after each press
        run("safekeyboard.showKeyboard", "{keyboardType:'idcard',textShow:'plain',maxLength:3,disorder:'number'}");
        // The first key of the number pad's first row is tagged "1" before the shuffle button is
        // clicked and something else after.
        View first = ((ViewGroup) ((ViewGroup) keyboard().findViewById(R.id.numberpad_kb)).getChildAt(0)).getChildAt(0);
        assertEquals("1", first.getTag());
        keyboard().findViewById(R.id.numberChageBT).performClick();
        assertNotEquals("1", first.getTag());
        // With maxLength 3, the "X" from the earlier numberChageBT click plus "1" and "2" fill the
        // field, so "3" is dropped; plain mode answers an empty cipherText.
        data = press("1", "2", "3");
        assertEquals("X12", data.getString("text"));
        assertEquals("", data.getString("cipherText"));
        js.call("safekeyboard.finishInput", "{}");
        // delayAsterisk shows the last key for a second
        run("safekeyboard.showKeyboard", "{textShow:'delayAsterisk'}");
        // delayAsterisk first shows the last key in clear, as "*b"; the next answer masks it to
        // "**".
        assertEquals("*b", press("a", "b").getString("text"));
        assertEquals("**", js.await(js.answers.size() + 1).getJSONObject("data").getString("text"));
    }

    @Test
    public void unusableKeyAnswers10004AndShowsNothing() throws Exception {
        // "abc" has no "&"-separated coordinates; the plugin answers 10004, shows no keyboard, and
        // leaves the window callback untouched.
        run("safekeyboard.showKeyboard", "{encryptMode:'SM2',secretKey:'abc'}");
        assertEquals("10004", js.answers.get(js.answers.size() - 1).getString("resultCode"));
        assertNull(keyboard());
        assertSame(activity, activity.getWindow().getCallback());
    }
}
