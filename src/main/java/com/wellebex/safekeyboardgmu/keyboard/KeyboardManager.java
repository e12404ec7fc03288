/*
 * Runs an in-app password keyboard as a panel window over the current activity. show() adds the
 * inflated key layout through the WindowManager, wraps the activity's window callback to watch
 * touches, and announces itself with a local broadcast; hide() undoes each of these steps. Key
 * clicks arrive in onClick, which switches pads, deletes, toggles case, or passes the key's tag
 * through the optional input pattern to inputChar. Outside plain mode the typed text exists only
 * as AES ciphertext in encryptedInput, re-encrypted whole on every change, while displayText holds
 * a masked copy of the same length for listeners. getResult decrypts that ciphertext and turns it
 * into the configured output (RSA, MD5, raw AES, SM2, SM3 or SM4), and a Handler carries repeated
 * deletes and delayed masking back to its looper thread.
 */
package com.wellebex.safekeyboardgmu.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.safekeyboardgmu.R;
import com.wellebex.safekeyboardgmu.encrypt.AESMethod;
import com.wellebex.safekeyboardgmu.encrypt.MD5Method;
import com.wellebex.safekeyboardgmu.encrypt.RSAMethod;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM2;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM3;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM4;
import com.wellebex.safekeyboardgmu.utils.Constant;
import com.wellebex.safekeyboardgmu.utils.KeyboardUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.math.ec.ECPoint;

/**
 * One instance owns one keyboard window and all of its input state, and acts as the click listener
 * for every button found in the layout.
 */
public class KeyboardManager implements View.OnClickListener {

    private final static String TAG = "KeyboardManager";
    /**
     * Used for every conversion between the plaintext string and the bytes that are AES-encrypted,
     * so the byte count can exceed the character count for non-ASCII keys.
     */
    private final static String CHARSET_NAME = "UTF-8";

    private Context context = null;
    private IBinder windowToken = null;
    private WindowManager windowManager = null;
    /**
     * Built once in initWindow and reused by every show().
     */
    private WindowManager.LayoutParams windowParams = null;

    // Value computed from the current input
    private int inputLength = 1;
    // Input pattern
    private Pattern inputPattern = null;
    // Valid input pattern
    private Pattern validPattern = null;
    // Default maximum number of inputs
    private int maxLength = 16;

    /**
     * Receives displayText after each change; inputChar, backspace and the mask step call it
     * without a null check, so it has to be set before any typing.
     */
    onTextChangeListener textChangeListener;

    // Input buttons
    private List<Button> numberButtons;
    private List<Button> letterButtons;
    /**
     * Every Button found anywhere in the layout tree, used by setAllButtonsState.
     */
    private List<Button> allButtons;
    private Button blankButton;
    private Button turnButton;
    private Button symbolButton, numberButton, numberAButton;

    /**
     * What listeners see: the typed text itself in plain mode, otherwise one '*' per character,
     * except that with rawStorage the newest character stays visible until masked. Its length
     * stands in for the input length in the maxLength checks, in backspace and in computeResult.
     */
    String displayText = "";

    // Whether to display
    private boolean showing = false;
    // Whether to scramble the keyboard by clicking the button
    boolean shuffleOnClick = true;
    // Whether to scramble the letter keyboard
    private boolean shuffleLetters = false;
    // Letter case state
    private boolean uppercase = false;
    /**
     * When true, checkInputPattern and matchesPattern accept everything, so neither the input
     * pattern nor the valid pattern is enforced.
     */
    private boolean numericMode = false;

    // Current keypad
    private int currentPad = 1;

    private LinearLayout passguardPad;
    private LinearLayout numberPad, symbolPad;
    private View keyboardView;
    /**
     * Default display height taken once at init; MyWindowCallback compares touch positions against
     * it.
     */
    private int screenHeight;

    // Whether the change-to-letters key is replaced by an "X" key, and whether that replacement is still pending
    private static boolean changePassguardFlag;
    /**
     * Static, so both flags are shared by every instance: setChangePassguardFlag arms them, and
     * the next bindButtons that meets a changePassguard key rewrites that key and disarms them.
     */
    private static boolean changePassguardShown = true;

    // Result type. Default is MD5
    private Constant resultType = Constant.MD5_ENCYPTION;
    // aes key, rsa public key, sm2 public key, sm4 key.
    private SecretKey aesKey;
    private RSAPublicKey rsaPublicKey;
    private ECPoint ecPublicKey;
    /**
     * Raw SM4 key used only by result code 6.
     */
    private byte[] keyBytes;
    // AES-encrypted input
    private byte[] encryptedInput = null;
    // Save the calculation result
    private byte[] result = null;

    // Text match listener
    private TextMatchListener textMatchListener;
    // Whether input is kept as plain text instead of being encrypted
    private boolean plainMode = false;
    // Whether the last typed character is shown briefly before being masked
    private boolean rawStorage = false;

    // Enter keyboard prompt
    private TextView titleView;
    // Input title
    private String title;
    // Input completed
    KeyboardHiddenListener hiddenListener = null;
    private TextView finishView;
    // Shuffle mode of the keyboard
    public String appearMode = "click";

    /**
     * The activity window callback in place before show(); hide() puts it back.
     */
    private Window.Callback originalCallback;

    private static final int MSG_DELETE_LAST = 100;
    private static final int MSG_MASK_LAST = 200;
    /**
     * Created with the manager, so messages run on the looper of the constructing thread; the
     * repeat-delete executor and the mask thread post here so that their changes to displayText
     * run there rather than on their own threads.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            /**
             * Handle delete button logic
             */
            if (msg.what == MSG_DELETE_LAST) {
                backspace();
            } else {
                if (msg.what == MSG_MASK_LAST) {
                /*
                 * Mask the last shown character
                 */
                    if (!(displayText == null || displayText.equals("") || displayText
                            .length() == 0)) {
                        // Example: '**b' becomes '***'. This arrives one second after appendMasked
                        // showed a character in rawStorage mode.
                        displayText = displayText.substring(0,
                                displayText.length() - 1)
                                + "*";
                        textChangeListener.onTextChanged(displayText);
                    }
                }
            }
        }

        ;
    };

    /**
     * A single runnable shared by every mask thread that appendMasked starts.
     */
    myRunnable repeatRunnable = new myRunnable();
    /**
     * The most recent mask thread; appendMasked interrupts it before starting the next.
     */
    Thread inputThread;

    private class myRunnable implements Runnable {
        public void run() {
            try {
                // Interrupting the thread during this sleep throws InterruptedException, which is
                // caught below, so a newer keypress cancels an older pending mask and no message
                // is sent for it.
                Thread.sleep(1000);
                Message message = new Message();
                message.what = MSG_MASK_LAST;
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-null only while a long-pressed backspace is repeating.
     */
    private ScheduledExecutorService repeatExecutor;

    /**
     * token identifies the window the panel attaches to; initWindow inflates the view right away,
     * so setters that touch views work before show().
     */
    public KeyboardManager(Context c, IBinder token) {
        super();
        this.context = c;
        this.windowToken = token;
        initWindow();
    }

    /**
     * Affects every instance whose layout is bound afterwards, because both flags are static.
     */
    public static void setChangePassguardFlag(boolean flag) {
        changePassguardFlag = flag;
        // Allow the change key to be replaced again.
        changePassguardShown = true;
    }

    private void initWindow() {
        letterButtons = new ArrayList<Button>();
        numberButtons = new ArrayList<Button>();
        allButtons = new ArrayList<Button>();
        windowManager = (WindowManager) context
                .getSystemService(context.WINDOW_SERVICE);
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        windowParams = new WindowManager.LayoutParams();
        // An application panel attached to the window named by windowToken; FLAG_SECURE keeps the
        // keys out of screenshots and screen recordings, and FLAG_NOT_FOCUSABLE leaves input focus
        // with the underlying window.
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        windowParams.token = windowToken;
        windowParams.flags = WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // Full width, content height, pinned to the bottom of the screen.
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.windowAnimations = R.style.hlskb_take_photo_anim;

        // Inflated once; the same view is added and removed on every show and hide.
        keyboardView = createKeyboardView(context);
    }

    public void show() {
        // Without this guard a second call would add the same view to the window manager twice.
        if (showing) {
            return;
        }
        showing = true;
        // Wraps the current activity's callback so touches there can close the keyboard; the
        // original is saved for hide().
        if (HybridCore.getInstance().getPageManager().getCurrentActivity() != null) {
            originalCallback = HybridCore.getInstance().getPageManager().getCurrentActivity().getWindow()
                    .getCallback();
            HybridCore.getInstance().getPageManager().getCurrentActivity().getWindow()
                    .setCallback(new MyWindowCallback(HybridCore.getInstance().getPageManager()
                            .getCurrentActivity().getWindow()));
        }
        // A key is generated only when none was supplied through setSecretKey and none survives
        // from an earlier show, so input kept across a hide and show stays decryptable.
        if (aesKey == null) {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // 128-bit key from SecureRandom; a failure is only printed, leaving aesKey null.
                keyGen.init(128, new SecureRandom());
                aesKey = keyGen.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        windowManager.addView(keyboardView, windowParams);

        Intent intent = new Intent();
        intent.setAction("light.keyboard.show");

        // Announces the keyboard, then listens for close requests; hide() unregisters the
        // receiver, so each registration has one matching removal.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("light.keyboard.close");

        LocalBroadcastManager.getInstance(context).registerReceiver(
                closeReceiver, intentFilter);
    }

    /**
     * Create keyboard view
     */
    private View createKeyboardView(Context context) {
        // Looks up the three pads and the control keys by id, then walks the whole tree in
        // bindButtons; the finish key notifies hiddenListener before hiding.
        View view = LayoutInflater.from(context).inflate(R.layout.hlskb_keyboard, null);

        passguardPad = (LinearLayout) view.findViewById(R.id.passguard_kb);
        numberPad = (LinearLayout) view.findViewById(R.id.numberpad_kb);
        symbolPad = (LinearLayout) view.findViewById(R.id.symbol_kb);

        turnButton = (Button) view.findViewById(R.id.turnBT);

        titleView = (TextView) view.findViewById(R.id.titleText);

        finishView = (TextView) view.findViewById(R.id.finish);
        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hiddenListener != null) {
                    hiddenListener.onInputFinished("inputFinished");
                }
                hide();
            }
        });

        symbolButton = (Button) view.findViewById(R.id.symbol);
        numberButton = (Button) view.findViewById(R.id.number);
        numberAButton = (Button) view.findViewById(R.id.numberA);

        bindButtons((ViewGroup) view);
        return view;
    }

    /**
     * Bind key event and delete button long press event
     */
    private void bindButtons(ViewGroup vg) {
        // Recursive walk: Buttons are registered and LinearLayouts are descended into, while other
        // views are skipped along with anything inside them.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof Button) {
                allButtons.add((Button) v);
                v.setOnClickListener(this);
                ((Button) v).setAllCaps(false);
                if (v.getTag() != null) {

                    // Rewrites at most one changePassguard key per setChangePassguardFlag call,
                    // across all instances. The rewritten key carries tag '10' from here on, so
                    // the classification below and onClick see that tag instead.
                    if (changePassguardFlag && changePassguardShown && "changePassguard".equals(v.getTag().toString())) {
                        ((Button) v).setTag("10");
                        ((Button) v).setText("X");
                        changePassguardShown = false;
                    }
                    // Classification is by tag: digit keys go to numberButtons and letter keys to
                    // letterButtons, the two lists that shuffleKeys permutes and, for letters,
                    // toggleCase rewrites.
                    if (KeyboardUtil.isDigitKey(v.getTag().toString())) {
                        numberButtons.add(((Button) v));
                    } else if (KeyboardUtil.isLetterKey(v.getTag().toString())) {
                        letterButtons.add(((Button) v));
                    } else if (v.getTag().toString().equals("backspace")) {

                        // Returns false so the button still receives its normal click and
                        // long-click handling; lifting the finger ends any repeat that a long
                        // press started.
                        View.OnTouchListener otl = new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    stopRepeatDelete();
                                }

                                return false;
                            }
                        };
                        v.setOnTouchListener(otl);

                        View.OnLongClickListener ol = new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                // Returning true consumes the long press, so no extra click delete
                                // follows when the finger lifts.
                                startRepeatDelete();
                                return true;
                            }
                        };
                        v.setOnLongClickListener(ol);

                    } else if (v.getTag().toString().equals("blank")) {
                        // Kept so setButtonState can force it back to the off look; onClick
                        // ignores its clicks.
                        blankButton = ((Button) v);
                        blankButton.setBackgroundResource(R.drawable.hlskb_button_off);
                    }
                }
            } else if (v instanceof LinearLayout) {
                bindButtons((ViewGroup) v);
            }
        }
    }

    /**
     * Reverses show(): restores the window callback, broadcasts the hide, removes the view and
     * stops listening for close requests. Does nothing when not showing.
     */
    public void hide() {
        if (showing) {
            if (originalCallback != null) {
                HybridCore.getInstance().getPageManager().getCurrentActivity().getWindow()
                        .setCallback(originalCallback);
            }
            Intent intent = new Intent();
            intent.setAction("light.keyboard.hide");

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            windowManager.removeView(keyboardView);
            showing = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    closeReceiver);
        }
    }

    /**
     * Lets other components close the keyboard with a local 'light.keyboard.close' broadcast;
     * registered only while the keyboard is showing.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && "light.keyboard.close".equals(intent.getAction())) {
                hide();
            }
        }
    };

    /**
     * Dispatches on the key's tag. For character keys the tag is the character to type, and shift
     * and shuffling rewrite it together with the label.
     */
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        switch (tag) {
            case "changenumber":
                showNumberPad();
                break;
            case "changePassguard":
                showPassguardPad();
                break;
            case "changeSymbol":
                showSymbolPad();
                break;
            case "backspace":
                backspace();
                break;
            case "blank":
                // Returns early, so the blank key never triggers a shuffle.
                return;
            case "shift":
                toggleCase();
                break;
            // Typed like any other character but, unlike the default branch, without shuffling the
            // keys afterwards.
            case "\\":
                if (checkInputPattern(tag)) {
                    inputChar("\\");
                }
                break;
            default:
                // The keys are shuffled even when the pattern rejected the character.
                if (checkInputPattern(tag)) {
                    inputChar(tag);
                }
                if (shuffleOnClick) {
                    shuffleKeys();
                }
                break;
        }
    }
    /**
     * Entering the password
     */
    private void inputChar(String ch) {
        // Outside plain mode the full plaintext is decrypted, extended and re-encrypted on every
        // key, so encryptedInput is the only stored copy of what was typed.
        if (!plainMode) {
            // displayText has one entry per character, so with maxLength 16 the 17th key is
            // dropped silently.
            if (displayText.length() >= maxLength) {
                return;
            }
            int len = displayText != null ? displayText.length() : 0;
            try {
                if (len != 0) {
                    // inputLength stays 1 until the new text is longer than 5 characters; typing
                    // the 6th character (len 5, len + 1 = 6) is the first call that asks
                    // KeyboardUtil.strengthOf.
                    inputLength = (len + 1) > 5 ? KeyboardUtil.strengthOf(new String(decryptAes(encryptedInput), CHARSET_NAME) + ch) : 1;
                    encryptAndStore((new String(decryptAes(encryptedInput), CHARSET_NAME) + ch).getBytes(CHARSET_NAME));
                } else {
                    // First character: nothing is stored yet, so there is nothing to decrypt.
                    encryptAndStore(ch.getBytes(CHARSET_NAME));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Returning before displayText changes keeps the display and the stored text the
                // same length.
                return;
            }

            // Either appends a star at once or, with rawStorage, shows the character and lets
            // appendMasked mask it a second later.
            if (!rawStorage) {
                displayText += "*";
                textChangeListener.onTextChanged(displayText);
            } else {
                appendMasked(ch);
            }
        } else {
            // Plain mode keeps the text only in displayText and never touches encryptedInput,
            // which is why getResult returns null here.
            if (displayText.length() >= maxLength) {
                return;
            }
            displayText += ch;
            textChangeListener.onTextChanged(displayText);
        }
    }

    /**
     * turnButton shows the case that the next press switches to: 'abc' while uppercase, 'ABC'
     * while lowercase.
     */
    private void toggleCase() {
        if (uppercase) {
            turnButton.setText("ABC");
            toLowerCaseKeys();
            uppercase = false;
        } else {
            turnButton.setText("abc");
            toUpperCaseKeys();
            uppercase = true;
        }
    }

    private void toLowerCaseKeys() {
        for (int i = 0; i < letterButtons.size(); i++) {
            Button b = letterButtons.get(i);
            b.setText(b.getText().toString().toLowerCase());
            // The tag changes with the label so that onClick types the case shown on the key.
            b.setTag(b.getTag().toString().toLowerCase());
        }
    }

    private void toUpperCaseKeys() {
        for (int i = 0; i < letterButtons.size(); i++) {
            Button b = letterButtons.get(i);
            b.setText(b.getText().toString().toUpperCase());
            b.setTag(b.getTag().toString().toUpperCase());
        }
    }

    /**
     * Storing AES encrypted strings
     */
    private void encryptAndStore(byte[] bytes) {
        try {
            // Replaces the whole stored ciphertext; exceptions are printed and swallowed.
            encryptedInput = encryptAes(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AES decryption
     */
    private byte[] decryptAes(byte[] bytes) {
        try {
            return AESMethod.decrypt(bytes, aesKey);
        } catch (Exception e) {
            e.printStackTrace();
            // Yields null when decryption throws.
            return null;
        }
    }

    /**
     * AES encryption
     */
    public byte[] encryptAes(byte[] data) {
        // No exception handling here; errors reach encryptAndStore, which prints them.
        return AESMethod.encrypt(data, aesKey);
    }

    /**
     * MD5 encryption
     */
    public byte[] hashMd5(String data) {
        // Null or empty text gives null instead of a digest.
        if (data == null || data.equals("")) {
            return null;
        }
        return MD5Method.digest(data);
    }

    /**
     * RSA encryption
     */
    public byte[] encryptRsa(byte[] data, RSAPublicKey pubKey) {
        try {
            return RSAMethod.encrypt(data, pubKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null whenever RSA encryption throws.
        return null;
    }

    /**
     * SM4 encryption
     */
    public byte[] encryptSm4(byte[] data, byte[] keyBytes) {
        byte[] encrypted;
        try {
            // SM4 receives the plaintext as a UTF-8-decoded string rather than the raw bytes.
            encrypted = SM4.encrypt(new String(data, CHARSET_NAME), keyBytes);
            return encrypted;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SM3 hash
     */
    public byte[] hashSm3(byte[] data) {
        try {
            byte[] bytes = SM3.hash(data);
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SM2 encryption
     */
    public byte[] encryptSm2(String data, ECPoint pub) {
        // Null or empty text gives null instead of ciphertext.
        if (data == null || data.equals("")) {
            return null;
        }

        SM2 sm2 = new SM2();
        byte[] result = sm2.encrypt(data, pub);

        return result;
    }

    /**
     * Compute the result of the given type from the input
     */
    public byte[] computeResult(Constant type) {
        // An empty display means nothing is typed, so result is cleared and no decryption is
        // attempted.
        if (displayText.length() == 0) {
            result = null;
            return result;
        }
        try {
            // Codes come from Constant.getCode(); every branch except 3 first decrypts
            // encryptedInput back to plaintext.
            switch (type.getCode()) {
                case 1:
                    result = encryptRsa(decryptAes(encryptedInput), rsaPublicKey);
                    break;
                case 2:
                    result = hashMd5(new String(decryptAes(encryptedInput), CHARSET_NAME));
                    break;
                case 3:
                    // Returns the stored AES ciphertext itself, the same array object.
                    result = encryptedInput;
                    break;
                case 4:
                    result = encryptSm2(new String(decryptAes(encryptedInput), CHARSET_NAME), ecPublicKey);
                    break;
                case 5:
                    result = hashSm3(decryptAes(encryptedInput));
                    break;
                case 6:
                    result = encryptSm4(decryptAes(encryptedInput), keyBytes);
                    break;
                // An unknown code leaves result as whatever an earlier call stored.
                default:
                    break;
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delete operation
     */
    final void backspace() {
        // Removes one character from both displayText and the encrypted text. On empty input it
        // instead ends any repeat delete, which is how a held backspace stops once everything is
        // gone.
        if (!(displayText == null || displayText.equals("") || displayText
                .length() == 0)) {
            int len = displayText.length();
            displayText = displayText.substring(0, len - 1);
            if (!plainMode) {
                try {
                    // The plaintext is cut to len - 1 characters, where len is the display length
                    // before the deletion; for example 'abc' shown as '***' becomes 'ab'.
                    encryptAndStore(
                            new String(decryptAes(encryptedInput), CHARSET_NAME)
                                    .substring(0, len - 1)
                                    .getBytes(CHARSET_NAME)
                    );
                    // Decrypts the freshly stored text again and applies the same over-5 rule as
                    // inputChar, so going from 6 characters to 5 resets inputLength to 1.
                    inputLength = new String(decryptAes(encryptedInput), CHARSET_NAME).substring(0, len - 1).length() > 5 ? KeyboardUtil.strengthOf(new String(decryptAes(encryptedInput), CHARSET_NAME).substring(0, len - 1)) : 1;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textChangeListener.onTextChanged(displayText);
        } else {
            stopRepeatDelete();
        }
    }

    /**
     * Display the number pad
     */
    private void showNumberPad() {
        // Only one pad is visible at a time; currentPad 2 routes shuffleKeys to the digit keys.
        passguardPad.setVisibility(View.GONE);
        symbolPad.setVisibility(View.GONE);

        numberPad.setVisibility(View.VISIBLE);
        currentPad = 2;

        // The appear-only modes shuffle once when the pad appears and then switch click-shuffling
        // off, while the appear-and-click modes leave it on. With the default 'click' mode neither
        // branch runs, and shuffleOnClick keeps its setter value.
        if (appearMode.equals("appearNumber")
                || appearMode.equals("appearnumberandalpha")) {
            setShuffleOnClick(true);
            setShuffleLetters(false);
            shuffleKeys();

            setShuffleOnClick(false);
            setShuffleLetters(false);
        } else if (appearMode.equals("appearandclickNumber")
                || appearMode.equals("appearandclicknumberandalpha")) {
            setShuffleOnClick(true);
            setShuffleLetters(false);
            shuffleKeys();
        }
    }

    /**
     * Display letter layout
     */
    final void showPassguardPad() {
        // Mirrors showNumberPad for the letter pad; currentPad 1 makes shuffleKeys act on letters,
        // but only while shuffleLetters is set.
        numberPad.setVisibility(View.GONE);
        symbolPad.setVisibility(View.GONE);

        passguardPad.setVisibility(View.VISIBLE);
        currentPad = 1;

        // Only the two modes ending in 'numberandalpha' shuffle letters; in any other mode the
        // shuffle flags are left untouched here.
        if (appearMode.equals("appearnumberandalpha")) {
            setShuffleOnClick(true);
            setShuffleLetters(true);
            shuffleKeys();
            setShuffleOnClick(false);
            setShuffleLetters(false);
        } else if (appearMode.equals("appearandclicknumberandalpha")) {
            setShuffleOnClick(true);
            setShuffleLetters(true);
            shuffleKeys();
        }
    }

    /**
     * Display symbol layout
     */
    private void showSymbolPad() {
        passguardPad.setVisibility(View.GONE);
        numberPad.setVisibility(View.GONE);

        symbolPad.setVisibility(View.VISIBLE);
        // Pad 3 is never shuffled, because shuffleKeys handles only pads 1 and 2.
        currentPad = 3;
    }

    /**
     * Scramble
     */
    public void shuffleKeys() {
        // On the letter pad, letters are shuffled only while shuffleLetters is true.
        if (currentPad == 1 && shuffleLetters) {
            shuffleButtons(letterButtons);
        } else if (currentPad == 2) {
            shuffleButtons(numberButtons);
        }
    }

    /**
     * Execute the shuffle operation based on the list of buttons passed in
     */
    private void shuffleButtons(List l) {
        // Swaps labels and tags between buttons instead of moving the buttons, so layout positions
        // stay fixed and only what each key types changes.
        Random random = new Random();
        for (int i = l.size() - 1; i > 0; i--) {
            // nextInt(i) picks from 0 to i - 1 and never i itself, so each step swaps with an
            // earlier key and every key ends up with a label from another key. Example with keys
            // [1,2,3]: i = 2 swaps with index 0 or 1, then i = 1 swaps with index 0.
            int index = random.nextInt(i);
            String tag1 = ((Button) l.get(i)).getTag().toString();
            String txt1 = ((Button) l.get(i)).getText().toString();

            ((Button) l.get(i)).setText(((Button) l.get(index)).getText()
                    .toString());
            ((Button) l.get(i)).setTag(((Button) l.get(index)).getTag()
                    .toString());

            ((Button) l.get(index)).setText(txt1);
            ((Button) l.get(index)).setTag(tag1);
        }
    }

    final void startRepeatDelete() {
        // Each long press gets a fresh single-thread executor that posts MSG_DELETE_LAST at once
        // and then 60 ms after each post, which deletes about 16 characters a second through the
        // handler.
        repeatExecutor = Executors.newSingleThreadScheduledExecutor();
        repeatExecutor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                Message message = new Message();
                message.what = MSG_DELETE_LAST;
                handler.sendMessage(message);
            }
        }, 0, 60, TimeUnit.MILLISECONDS);
    }

    /**
     * Called when the finger lifts and from backspace on empty input; nulling the field makes a
     * second call harmless.
     */
    final void stopRepeatDelete() {
        if (repeatExecutor != null) {
            repeatExecutor.shutdownNow();
            repeatExecutor = null;
        }
    }

    /**
     * Show the typed character and mask the previous one
     */
    private void appendMasked(String s) {
        // Cancels the previous character's one-second mask timer, since that character is masked
        // right here.
        if (inputThread != null) {
            inputThread.interrupt();
        }

        if (displayText == null || displayText.length() == 0) {
            displayText = "";
        } else {
            // Example: '*a' followed by 'b' shows '**' and then '**b', giving the listener two
            // calls.
            displayText = displayText.substring(0, displayText.length() - 1) + "*";
        }
        textChangeListener.onTextChanged(displayText);
        displayText = displayText + s;
        textChangeListener.onTextChanged(displayText);

        // A new thread for every key, all sharing repeatRunnable.
        inputThread = new Thread(repeatRunnable);
        inputThread.start();
    }

    /**
     * Match a regular expression for a string.
     */
    private boolean matchesPattern(String str, Pattern pattern) {
        Matcher matcher = pattern.matcher(str);
        // Requires the whole string to match; numeric mode bypasses the check entirely.
        if (!numericMode) {
            return matcher.matches();
        }
        return true;
    }

    /**
     * Check input pattern
     */
    private boolean checkInputPattern(String input) {
        // The pattern is enforced only while a textMatchListener is set; without one every key
        // passes. Each key is matched alone, so with [0-9] the key '5' passes and 'a' is rejected.
        if (inputPattern != null && !numericMode) {
            if (textMatchListener != null) {
                boolean match = matchesPattern(input, inputPattern);
                textMatchListener.onMatchResult(match);
                return match;
            }
        }
        return true;
    }

    public KeyboardManager setShuffleOnClick(boolean shuffleOnClick) {
        this.shuffleOnClick = shuffleOnClick;
        return this;
    }

    /**
     * Set all button states.
     */
    public KeyboardManager setAllButtonsState(boolean isOn) {
        // Applies the on or off look to every bound button.
        Iterator<Button> it = allButtons.iterator();
        while (it.hasNext()) {
            setButtonState(it.next(), isOn);
        }
        return this;
    }

    /**
     * Set the result type. The default is MD5.
     */
    public KeyboardManager setResultType(Constant resultType) {
        // Read by getResult when it is called, so it can change after input is typed.
        this.resultType = resultType;
        return this;
    }

    /**
     * Set whether to encrypt, the default encryption
     */
    public KeyboardManager setPlainMode(boolean plainMode) {
        // When true, input stays unencrypted in displayText and getResult returns null.
        this.plainMode = plainMode;
        return this;
    }

    /**
     * Set the secret key
     */
    public KeyboardManager setSecretKey(SecretKey secretKey) {
        // show() generates a key only while this is null, so it has to be set before show().
        // Replacing it after typing leaves encryptedInput under the old key.
        this.aesKey = secretKey;
        return this;
    }

    public void setKeyBytes(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    /**
     * Set sm2 public key
     */
    public KeyboardManager setEcPublicKey(ECPoint ecPublicKey) {
        this.ecPublicKey = ecPublicKey;
        return this;
    }

    /**
     * Set rsa publickey
     */
    public KeyboardManager setRsaPublicKey(RSAPublicKey rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
        return this;
    }

    /**
     * The blank key always reverts to the off look, even when every other button is switched on.
     */
    public void setButtonState(Button button, boolean isOn) {
        if (!isOn) {
            button.setBackgroundResource(R.drawable.hlskb_button_off);
        } else {
            button.setBackgroundResource(R.drawable.hlskb_button_on);
            blankButton.setBackgroundResource(R.drawable.hlskb_button_off);
        }
    }

    /**
     * Set whether the last typed character is shown briefly before being masked
     */
    public KeyboardManager setRawStorage(boolean rawStorage) {
        this.rawStorage = rawStorage;
        return this;
    }

    /**
     * Set input prompt
     */
    public KeyboardManager setTitle(String colorStr) {
        // An empty or null value leaves the title view's previous text in place.
        this.title = colorStr;
        if (!TextUtils.isEmpty(this.title)) {
            this.titleView.setText(this.title);
        }
        return this;
    }

    /**
     * Switches between a digit-only setup and the letter setup and rebinds the extra key
     * numberChageBT. The new click listener replaces the one bindButtons installed, so that key no
     * longer goes through onClick.
     */
    public KeyboardManager setNumericMode(boolean numericMode, final String inputType) {
        this.numericMode = numericMode;
        if (numericMode) {
            showNumberPad();
            Button changeBT = ((Button) keyboardView.findViewById(R.id.numberChageBT));
            // For 'idcard' the key types 'X' with no pattern check; any other type gets '.' after
            // checkInputPattern.
            if ("idcard".equals(inputType)) {
                changeBT.setText("X");
            } else {
                changeBT.setText(".");
            }

            changeBT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ("idcard".equals(inputType)) {
                        inputChar("X");
                    } else {
                        if (checkInputPattern(".")) {
                            inputChar(".");
                        }
                    }
                    // Shuffles after the extra key just as after ordinary character keys.
                    if (shuffleOnClick) {
                        shuffleKeys();
                    }
                }
            });
        } else {
            // In letter mode the extra key only switches back to the letter pad, and the finish
            // key is made visible.
            showPassguardPad();
            Button changeBT = ((Button) keyboardView.findViewById(R.id.numberChageBT));
            changeBT.setText("ABC");
            changeBT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPassguardPad();
                }
            });
            finishView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Set the input regexp
     */
    public KeyboardManager setInputPattern(Pattern pattern) {
        // Checked one key at a time in checkInputPattern, and only while a TextMatchListener is
        // set.
        this.inputPattern = pattern;
        return this;
    }

    /**
     * Set whether the letter keys are scrambled when clicked. The default is false.
     */
    public KeyboardManager setShuffleLetters(boolean shuffleLetters) {
        this.shuffleLetters = shuffleLetters;
        return this;
    }

    /**
     * Set the regular expression. Check if the input is correct. If the validator does not pass, isValidInput returns false
     */
    public KeyboardManager setValidPattern(Pattern pattern) {
        // Matched against the whole current text in isValidInput, not key by key.
        this.validPattern = pattern;
        return this;
    }

    /**
     * Set the listener notified of input pattern match results
     */
    public void setTextMatchListener(TextMatchListener textMatchListener) {
        this.textMatchListener = textMatchListener;
    }

    public void setTextChangeListener(onTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    /**
     * set max input length
     */
    public KeyboardManager setMaxLength(int maxLength) {
        // Counted in characters of displayText in both modes.
        this.maxLength = maxLength;
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Recomputed from the current input on each call; returns null in plain mode and when nothing
     * is typed.
     */
    public byte[] getResult() {
        if (plainMode) {
            return null;
        }
        computeResult(resultType);
        return result;
    }

    public int getInputLength() {
        return inputLength;
    }

    /**
     * Hide or show the symbol key
     */
    public KeyboardManager setSymbolButtonVisible(boolean isOn) {
        if (!isOn) {
            symbolButton.setVisibility(View.GONE);
        } else {
            symbolButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Hide or show numbers
     */
    public KeyboardManager setNumberButtonsVisible(boolean isOn) {
        if (!isOn) {
            numberButton.setVisibility(View.GONE);
            numberAButton.setVisibility(View.GONE);
        } else {
            numberButton.setVisibility(View.VISIBLE);
            numberAButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Tests the whole current text, decrypted when not in plain mode; no pattern means valid, any
     * exception means invalid, and numeric mode makes matchesPattern accept. With the pattern
     * \d{6}, '123456' passes and '12345' does not.
     */
    public boolean isValidInput() {
        if (validPattern != null) {
            try {
                // Before the first key encryptedInput is null, so the empty string is tested.
                String text = plainMode ? displayText : (encryptedInput == null ? "" : new String(decryptAes(encryptedInput), CHARSET_NAME));
                return matchesPattern(text, validPattern);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public void setHiddenListener(KeyboardHiddenListener listener) {
        hiddenListener = listener;
    }

    /**
     * Called once for each key checked against the input pattern.
     */
    public interface TextMatchListener {
        void onMatchResult(boolean match);
    }

    /**
     * Receives the masked or plain display text after every change.
     */
    public interface onTextChangeListener {
        void onTextChanged(String displayText);
    }

    /**
     * Called with "inputFinished" only from the finish key, not when the keyboard closes in other
     * ways.
     */
    public interface KeyboardHiddenListener {
        void onInputFinished(String msg);
    }

    /**
     * Forwards each window callback to the callback the window had when it was wrapped. The
     * exceptions are the touch-up check, which can close the keyboard, and the action-mode hooks,
     * where onWindowStartingActionMode returns null and the started and finished hooks do nothing.
     */
    private class MyWindowCallback implements Window.Callback {

        private Window.Callback delegate;

        public MyWindowCallback(Window window) {
            delegate = window.getCallback();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return delegate.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return delegate.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // On each finger lift, compares the touch's y with screenHeight minus the keyboard's
            // visible bottom edge and hides the keyboard when y is at or above that line.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int pointX = (int) event.getX();
                int pointY = (int) event.getY();
                Rect rect = new Rect();
                if (keyboardView != null) {
                    keyboardView.getGlobalVisibleRect(rect);
                    if (pointY <= screenHeight - rect.bottom) {
                        hide();
                    }
                }
            }
            // The touch is always passed on, so the activity still handles it after the keyboard
            // closes.
            return delegate.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return delegate.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return delegate.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return delegate.dispatchPopulateAccessibilityEvent(event);
        }

        @Nullable
        @Override
        public View onCreatePanelView(int featureId) {
            return delegate.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return delegate.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return delegate.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return delegate.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return delegate.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            delegate.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            delegate.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            delegate.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            delegate.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            delegate.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            delegate.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return delegate.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            // The SearchEvent overload exists only from API 23; below that the search request is
            // reported as not handled.
            if (Build.VERSION.SDK_INT >= 23) {
                return delegate.onSearchRequested(searchEvent);
            }
            return false;
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {

        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {

        }
    }
}
