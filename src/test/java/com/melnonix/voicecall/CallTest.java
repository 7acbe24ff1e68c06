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
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Calls: the ongoing-call service, hang up, and the incoming call screen and notification. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @ClassRule
    public static final TestCallServer server = new TestCallServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> main;
    private VoiceCallWebView webView;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        main = AppState.launch();
        webView = main.get().findViewById(R.id.webView);
        bridge = AppState.bridge(webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.example/");
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    /** Runs the service intent that the app last started, as Android would. */
    private ServiceController<CallForegroundService> runNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(CallForegroundService.class, intent).create().startCommand(0, 1);
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void pageCallShowsOngoingCallNotificationUntilTheCallEnds() {
        bridge.setCallActiveWithInfo(true, "Budi", "62811111");
        CallForegroundService service = runNextService().get();

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Panggilan Berlangsung • Budi", text(ongoing, Notification.EXTRA_TITLE));
        assertEquals("62811111 • Ketuk untuk kembali ke panggilan", text(ongoing, Notification.EXTRA_TEXT));
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals("Kembali ke Panggilan", ongoing.actions[0].title.toString());
        assertEquals("Matikan", ongoing.actions[1].title.toString());
        int flags = main.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        bridge.setSpeakerphone(true);
        bridge.setCallActive(false);
        ServiceController<CallForegroundService> stop = runNextService();
        assertTrue(shadowOf(stop.get()).isStoppedBySelf());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void hangUpFromNotificationEndsTheCallInPageAndOnServer() throws Exception {
        bridge.setCallActiveWithInfo(true, "Budi", "62811111");
        CallForegroundService service = runNextService().get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();

        Intent hangup = shadowOf(ongoing.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildService(CallForegroundService.class, hangup).create().startCommand(0, 2);

        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getElementById('btn-end')"));
        assertEquals(CallForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        server.awaitPost("/api/call/end", "\"caller_id\":\"62811111\"");
    }

    /** The incoming call screen opened with the intent the push service builds. */
    private ActivityController<IncomingCallActivity> openIncomingCallScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        VoiceCallFirebaseService push = Robolectric.buildService(VoiceCallFirebaseService.class).create().get();
        PushMessageTest.push(push, "type", "incoming_call", "caller_id", "62822222",
                "caller_name", "", "call_type", "video");
        Intent screen = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(IncomingCallActivity.class, screen).setup();
    }

    @Test
    public void incomingCallScreenRingsAndAnswersThroughMainActivity() throws Exception {
        ActivityController<IncomingCallActivity> screen = openIncomingCallScreen();
        IncomingCallActivity activity = screen.get();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        assertTrue(IncomingCallActivity.isShowing());
        assertEquals("62822222", ((TextView) activity.findViewById(R.id.callerName)).getText().toString());
        assertEquals("📹 Panggilan Video Masuk", ((TextView) activity.findViewById(R.id.callType)).getText().toString());
        assertTrue(shadowOf(vibrator).isVibrating());
        server.awaitPost("/api/call/ringing", "\"caller_id\":\"62822222\"");

        activity.findViewById(R.id.btnAnswer).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(vibrator).isCancelled());
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melnonix.voicecall.ACTION_ANSWER_CALL", answer.getAction());
        assertTrue(answer.getBooleanExtra("is_video", false));

        main.newIntent(answer);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallForegroundService.ACTION_START, start.getAction());
        assertEquals("62822222", start.getStringExtra(CallForegroundService.EXTRA_CALLER_NUMBER));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handleNativeAnswer('62822222', true"));

        screen.destroy();
        assertFalse(IncomingCallActivity.isShowing());
    }

    @Test
    public void incomingCallScreenDeclineTellsPageAndRemovesNotification() throws Exception {
        IncomingCallActivity activity = openIncomingCallScreen().get();
        assertNotNull(shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID));

        activity.findViewById(R.id.btnDecline).performClick();
        assertTrue(activity.isFinishing());
        runNextService();

        assertNull(shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handleNativeDecline('62822222', 'video')"));
        server.awaitPost("/api/call/decline", "{\"caller_id\":\"62822222\",\"call_type\":\"video\"}");
    }

    @Test
    public void cancelBroadcastClosesIncomingCallScreen() {
        IncomingCallActivity activity = openIncomingCallScreen().get();

        app.sendBroadcast(new Intent("com.melnonix.voicecall.CALL_CANCELLED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineFromNotificationEndsCallWithoutOpeningTheApp() throws Exception {
        VoiceCallFirebaseService push = Robolectric.buildService(VoiceCallFirebaseService.class).create().get();
        PushMessageTest.push(push, "type", "incoming_call", "caller_id", "62833333", "call_type", "voice");
        Notification call = shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID);

        Intent decline = shadowOf(call.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(CallForegroundService.class, decline).create().startCommand(0, 1);

        assertNull(shadowOf(nm).getNotification(VoiceCallFirebaseService.NOTIF_CALL_ID));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handleNativeDecline('62833333', 'voice')"));
        server.awaitPost("/api/call/decline", "\"caller_id\":\"62833333\"");

        // Declined is handled: a later cancel shows no missed call.
        PushMessageTest.push(push, "type", "call_cancelled", "caller_id", "62833333");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void callKeepsWebViewFocusedInBackground() {
        bridge.setCallActive(true);
        webView.setPressed(true);
        webView.onWindowFocusChanged(false);
        assertTrue(webView.isPressed());

        bridge.setCallActive(false);
        webView.onWindowFocusChanged(false);
        assertFalse(webView.isPressed());
    }
}
