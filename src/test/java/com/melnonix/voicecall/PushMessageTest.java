package com.melnonix.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.CallServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessageTest {

    private static File folder;
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private VoiceCallFirebaseService service;

    @BeforeClass
    public static void startCallServer() throws Exception {
        folder = Files.createTempDirectory("callserver").toFile();
        new File(folder, "FotoProfil").mkdirs();
        server = CallServer.start(18089, folder);
    }

    @AfterClass
    public static void stopCallServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        service = Robolectric.buildService(VoiceCallFirebaseService.class).create().get();
    }

    static void push(VoiceCallFirebaseService service, String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> notificationsIn(String channel) {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) found.add(n);
        }
        return found;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void incomingCallPushShowsSilentCallNotificationWithCachedPhotoAndOpensCallScreen() throws Exception {
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "FotoProfil/62811111.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowSettings.setCanDrawOverlays(true);

        push(service, "type", "incoming_call", "caller_id", "62811111", "caller_name", "Budi",
                "call_type", "video");

        Notification call = shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID);
        assertEquals("Budi", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("📹 Panggilan Video Masuk", text(call));
        assertNotNull(call.getLargeIcon());
        assertTrue(new File(app.getCacheDir(), "caller_avatar_62811111.png").length() > 100);
        assertNull(nm.getNotificationChannel(call.getChannelId()).getSound());
        assertEquals("Tolak", call.actions[0].title.toString());
        assertEquals("Terima", call.actions[1].title.toString());
        Intent fullScreen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), fullScreen.getComponent().getClassName());

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("62811111", screen.getStringExtra("caller_id"));
        assertEquals("video", screen.getStringExtra("call_type"));

        push(service, "type", "incoming_call", "caller_id", "62899999", "call_type", "voice");
        call = shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID);
        assertEquals("62899999", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(call.getLargeIcon());
    }
}
