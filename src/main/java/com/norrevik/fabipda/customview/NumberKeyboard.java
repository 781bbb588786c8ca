package com.norrevik.fabipda.customview;

import android.view.View;
import android.widget.EditText;

/**
 * On-screen number pad over an existing view (the layout's R.id.number_keyboard, built from
 * R.layout.view_number_keyboard). Its keys carry their code as tag: "0".."9", "." (KEY_DOT),
 * "del" (KEY_DELETE) and "clear" (KEY_CLEAR). A press reports the code to the listener, which
 * hands it back with the field to edit through applyKey (the callers' other names for it
 * delegate to applyKey, as the listener setters do to setOnKeyListener).
 */
public class NumberKeyboard {

    public static final int KEY_DOT = 10;
    public static final int KEY_DELETE = 11;
    public static final int KEY_CLEAR = 12;

    private final View root;
    private View dotKey;
    private OnKeyListener listener;
    private boolean decimalEnabled = true;

    public interface OnKeyListener {
        void onKey(int key);
    }

    public NumberKeyboard(View root) {
        this.root = root;
        if (root == null) {
            return;
        }
        for (int i = 0; i <= 9; i++) {
            bindKey(String.valueOf(i), i);
        }
        dotKey = bindKey(".", KEY_DOT);
        bindKey("del", KEY_DELETE);
        bindKey("clear", KEY_CLEAR);
    }

    private View bindKey(String tag, int code) {
        View key = root.findViewWithTag(tag);
        if (key != null) {
            key.setOnClickListener(v -> onKeyPressed(code));
        }
        return key;
    }

    private void onKeyPressed(int code) {
        if (listener != null) {
            listener.onKey(code);
        }
    }

    /**
     * Digits and the dot are added at the end of the text; a lone "0" is replaced by the digit.
     * The dot is added once, and only while decimals are enabled. Delete drops the last
     * character, clear empties the field.
     */
    public void applyKey(EditText input, int key) {
        if (input == null) {
            return;
        }
        String text = input.getText().toString();
        if (key >= 0 && key <= 9) {
            text = "0".equals(text) ? String.valueOf(key) : text + key;
        } else if (key == KEY_DOT) {
            if (!decimalEnabled || text.contains(".")) {
                return;
            }
            text = text.isEmpty() ? "0." : text + ".";
        } else if (key == KEY_DELETE) {
            if (text.isEmpty()) {
                return;
            }
            text = text.substring(0, text.length() - 1);
        } else if (key == KEY_CLEAR) {
            text = "";
        } else {
            return;
        }
        input.setText(text);
        input.setSelection(input.getText().length());
    }

    public void appendDigit(EditText input, int key) {
        applyKey(input, key);
    }

    public void appendKey(EditText input, int key) {
        applyKey(input, key);
    }

    public void attachInput(EditText input, int key) {
        applyKey(input, key);
    }

    public void handleKey(EditText input, int key) {
        applyKey(input, key);
    }

    public void inputDigit(EditText input, int key) {
        applyKey(input, key);
    }

    public void inputKey(EditText input, int key) {
        applyKey(input, key);
    }

    public void inputNumber(EditText input, int key) {
        applyKey(input, key);
    }

    public void pressKey(EditText input, int key) {
        applyKey(input, key);
    }

    public void sendKey(EditText input, int key) {
        applyKey(input, key);
    }

    public void setOnKeyListener(OnKeyListener listener) {
        this.listener = listener;
    }

    public void setKeyListener(OnKeyListener listener) {
        setOnKeyListener(listener);
    }

    public void setOnKeyClickListener(OnKeyListener listener) {
        setOnKeyListener(listener);
    }

    public void setOnKeyPressListener(OnKeyListener listener) {
        setOnKeyListener(listener);
    }

    public void setOnNumberListener(OnKeyListener listener) {
        setOnKeyListener(listener);
    }

    public void setOnNumberSelected(OnKeyListener listener) {
        setOnKeyListener(listener);
    }

    /**
     * Shows the dot key and lets applyKey add a decimal point, or hides it.
     */
    public void setDecimalEnabled(boolean enabled) {
        decimalEnabled = enabled;
        if (dotKey != null) {
            dotKey.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setDotEnabled(boolean enabled) {
        setDecimalEnabled(enabled);
    }

    public void setKeyboardEnabled(boolean enabled) {
        setDecimalEnabled(enabled);
    }

    public void setKeyboardMode(boolean enabled) {
        setDecimalEnabled(enabled);
    }

    public void setOptionEnabled(boolean enabled) {
        setDecimalEnabled(enabled);
    }

    public void show() {
        if (root != null) {
            root.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (root != null) {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the pad away until a field asks for it again (e.g. while the system keyboard is up).
     */
    public void reset() {
        hide();
    }
}
