package com.melnonix.voicecall;

import java.lang.reflect.Field;

/** Clears the app's static state, which outlives each test in Robolectric's sandbox. */
final class AppState {

    private AppState() {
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
