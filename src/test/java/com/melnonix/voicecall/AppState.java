package com.melnonix.voicecall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Starts the app for a test, and clears its static state, which outlives each test in Robolectric. */
final class AppState {

    private AppState() {
    }

    /** MainActivity started from its launcher intent, through to resumed. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The object the page calls as window.AndroidBridge. */
    static MainActivity.WebAppInterface bridge(VoiceCallWebView webView) {
        return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    static void reset() throws Exception {
        set(MainActivity.class, "sInstance", null);
        IncomingCallActivity.setShowing(false);
        set(VoiceCallFirebaseService.class, "sLastCallerId", "");
        set(VoiceCallFirebaseService.class, "sLastCallerName", "");
        set(VoiceCallFirebaseService.class, "sLastCallerFoto", "");
        set(VoiceCallFirebaseService.class, "sLastCallType", "voice");
        set(VoiceCallFirebaseService.class, "sLastCallTimeMs", 0L);
        set(VoiceCallFirebaseService.class, "sLastCallAnswered", false);
        set(VoiceCallFirebaseService.class, "sLastMissedNotifTimeMs", 0L);
        set(DevicePermissionHelper.class, "sActiveDialog", null);
        set(DevicePermissionHelper.class, "sBatteryPopupRequestedThisSession", false);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
