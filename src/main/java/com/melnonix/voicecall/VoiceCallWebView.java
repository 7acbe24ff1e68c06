package com.melnonix.voicecall;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

/**
 * WebView that can report itself as visible and focused while hidden, and can force a numeric
 * keyboard.
 */
public class VoiceCallWebView extends WebView {

    private volatile boolean keepCameraAliveInBackground = false;
    private volatile boolean forceNumericKeyboard = false;

    public VoiceCallWebView(Context context) {
        super(context);
    }

    public VoiceCallWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceCallWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeepCameraAliveInBackground(boolean keepAlive) {
        this.keepCameraAliveInBackground = keepAlive;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // While keep-alive is set, every hidden state is passed to WebView as VISIBLE, so it does
        // not pause page media such as the camera.
        if (keepCameraAliveInBackground && visibility != VISIBLE) {
            super.onWindowVisibilityChanged(VISIBLE);
            return;
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Focus loss is likewise reported as focus while keep-alive is set.
        if (keepCameraAliveInBackground && !hasWindowFocus) {
            super.onWindowFocusChanged(true);
            return;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void setForceNumericKeyboard(boolean force) {
        // The input restarts only on a real change, posted to the UI thread, so the keyboard asks
        // onCreateInputConnection again.
        boolean changed = this.forceNumericKeyboard != force;
        this.forceNumericKeyboard = force;
        if (changed) {
            post(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.restartInput(VoiceCallWebView.this);
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        if (outAttrs != null) {
            int cls = outAttrs.inputType & InputType.TYPE_MASK_CLASS;
            if (forceNumericKeyboard
                    || cls == InputType.TYPE_CLASS_NUMBER
                    || cls == InputType.TYPE_CLASS_PHONE) {
                // Replaces the whole input type, which drops variation and flag bits. Phone fields
                // also become plain number fields.
                outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
            }
        }
        return conn;
    }
}
