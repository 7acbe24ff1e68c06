package com.melnonix.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

/** The permission wizard, as the page opens it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class DevicePermissionHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        controller = AppState.launch();
        VoiceCallWebView webView = controller.get().findViewById(R.id.webView);
        bridge = AppState.bridge(webView);
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        AppState.set(NotificationManager.class, "sService", null);
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        findText(dialog.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void batteryPopupOnceASessionThenDialogUntilLater() {
        bridge.openPermissionSettings();
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.melnonix.voicecall", battery.getDataString());
        assertNull(ShadowDialog.getLatestDialog());

        bridge.openPermissionSettings();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(findText(dialog.getWindow().getDecorView(), "Aktifkan Layar Panggilan Masuk") != null);
        assertNull(shadowOf(app).getNextStartedActivity());

        click(dialog, "Nanti Saja");
        assertFalse(dialog.isShowing());
        bridge.openPermissionSettings();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("voicecall_perm_prefs", Context.MODE_PRIVATE)
                .getBoolean("overlay_wizard_skipped", false));
    }

    @Test
    public void activateOpensFullScreenThenOverlaySettingsAndReturnsToAppOnceAllowed() throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        bridge.openPermissionSettings();
        click(ShadowDialog.getLatestDialog(), "AKTIFKAN SEKARANG (OTOMATIS)");
        Intent fullScreen = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", fullScreen.getAction());
        assertEquals("package:com.melnonix.voicecall", fullScreen.getDataString());

        // Robolectric's notification service refuses full-screen intents; this one allows them.
        Class<?> service = Class.forName("android.app.INotificationManager");
        AppState.set(NotificationManager.class, "sService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> "canUseFullScreenIntent".equals(method.getName())));
        bridge.openPermissionSettings();
        click(ShadowDialog.getLatestDialog(), "AKTIFKAN SEKARANG (OTOMATIS)");
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.melnonix.voicecall", overlay.getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("✅ Izin Panggilan Siaga Berhasil Diaktifkan!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void xiaomiOpensItsOwnPermissionEditor() {
        ShadowBuild.setManufacturer("Xiaomi");
        DevicePermissionHelper.requestOverlayPermission(controller.get());
        Intent miui = shadowOf(app).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", miui.getAction());
        assertEquals("com.melnonix.voicecall", miui.getStringExtra("extra_pkgname"));
    }
}
