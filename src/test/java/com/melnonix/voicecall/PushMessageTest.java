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

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The app's classes are instrumented so that their clock is Robolectric's, which the tests move.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.melnonix.voicecall")
public class PushMessageTest {

    private static final String MISSED = "voicecall_missed_calls_v2";
    private static final String CHAT = "voicecall_chat_messages_v6";
    @ClassRule
    public static final TestCallServer server = new TestCallServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private VoiceCallFirebaseService service;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // Robolectric's clock starts near 0, where the app's zero timestamps would count as now.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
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
        try (FileOutputStream out = new FileOutputStream(new File(server.folder, "FotoProfil/62811111.png"))) {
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

        // No photo on the server, and no overlay permission: the screen is left to the
        // full-screen intent, and ringing is reported from here.
        ShadowSettings.setCanDrawOverlays(false);
        push(service, "type", "incoming_call", "caller_id", "62899999", "call_type", "voice");
        call = shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID);
        assertEquals("62899999", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(call.getLargeIcon());
        assertNull(shadowOf(app).getNextStartedActivity());
        server.awaitPost("/api/call/ringing", "\"caller_id\":\"62899999\"");
    }

    @Test
    public void cancelledCallRemovesCallNotificationAndShowsMissedCall() {
        push(service, "type", "incoming_call", "caller_id", "62822222", "caller_name", "Sari");
        push(service, "type", "call_cancelled", "caller_id", "62822222");

        assertNull(shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID));
        assertEquals("com.melnonix.voicecall.CALL_CANCELLED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        List<Notification> missed = notificationsIn(MISSED);
        assertEquals(1, missed.size());
        assertEquals("Sari", missed.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("📞 Panggilan suara tak terjawab", text(missed.get(0)));
    }

    @Test
    public void noMissedCallWhenAnsweredOrOlderThan90Seconds() {
        push(service, "type", "incoming_call", "caller_id", "62822222");
        VoiceCallFirebaseService.markCallAnswered();
        push(service, "type", "call_cancelled", "caller_id", "62822222");
        assertTrue(notificationsIn(MISSED).isEmpty());

        push(service, "type", "incoming_call", "caller_id", "62822222");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
        push(service, "type", "call_cancelled", "caller_id", "62822222");
        assertTrue(notificationsIn(MISSED).isEmpty());
    }

    @Test
    public void missedCallNotificationsAreThrottledTo4Seconds() {
        push(service, "type", "chat_msg", "sender_id", "62844441", "msg_type", "call", "content", "Panggilan suara");
        push(service, "type", "chat_msg", "sender_id", "62844442", "msg_type", "call", "content", "Panggilan suara");
        assertEquals(1, notificationsIn(MISSED).size());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        push(service, "type", "chat_msg", "sender_id", "62844443", "msg_type", "call", "content", "Panggilan suara");
        assertEquals(2, notificationsIn(MISSED).size());
    }

    @Test
    public void chatMessageShowsChatNotificationWithItsText() {
        push(service, "type", "chat_msg", "sender_id", "62833333", "sender_name", "Ani",
                "msg_type", "text", "content", "Halo, apa kabar?");

        List<Notification> chats = notificationsIn(CHAT);
        assertEquals(1, chats.size());
        assertEquals("Ani", chats.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Halo, apa kabar?", text(chats.get(0)));
        assertTrue(notificationsIn(MISSED).isEmpty());
    }

    private String chatText(String msgType, String content) {
        push(service, "type", "chat_msg", "sender_id", "62833333", "msg_type", msgType, "content", content);
        return text(notificationsIn(CHAT).get(0));
    }

    @Test
    public void attachmentsGetALabelByMessageType() {
        assertEquals("📷 Mengirim Foto", chatText("image", "[Lampiran]"));
        assertEquals("🎥 Mengirim Video", chatText("video", "[lampiran]"));
        assertEquals("🎤 Pesan Suara (Voice Note)", chatText("audio", ""));
        assertEquals("🎤 Pesan Suara (Voice Note)", chatText("voice", "[Lampiran]"));
        assertEquals("📄 Mengirim Dokumen", chatText("file", "[Lampiran]"));
        assertEquals("📷 Mengirim Lampiran Media", chatText("sticker", "[Lampiran]"));
    }

    @Test
    public void callSystemMessagesBecomeMissedCallsUnlessTheCallWasAnswered() {
        // [Lampiran] from the caller of an unanswered call just now is a call message.
        push(service, "type", "incoming_call", "caller_id", "+62 855-5", "call_type", "video");
        push(service, "type", "chat_msg", "sender_id", "62855 5", "sender_name", "Dewi", "content", "[Lampiran]");
        assertTrue(notificationsIn(CHAT).isEmpty());
        assertEquals("📹 Panggilan video tak terjawab", text(notificationsIn(MISSED).get(0)));

        // Once answered, a call message is dropped unless it says the call was missed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        VoiceCallFirebaseService.markCallAnswered();
        push(service, "type", "chat_msg", "sender_id", "62866666", "msg_type", "call", "content", "Panggilan suara");
        assertEquals(1, notificationsIn(MISSED).size());
        push(service, "type", "chat_msg", "sender_id", "62866666", "content", "Panggilan tak terjawab");
        assertEquals(2, notificationsIn(MISSED).size());
        assertTrue(notificationsIn(CHAT).isEmpty());

        // [Lampiran] from anyone else is an attachment.
        assertEquals("📷 Mengirim Lampiran Media", chatText("", "[Lampiran]"));
    }
}
