package com.melnonix.voicecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** The activity as Android and the page drive it: launch, back, bridge, page links and files. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private VoiceCallWebView webView;
    private MainActivity.WebAppInterface bridge;
    private Intent launchPermissionDialog;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        controller = AppState.launch();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        bridge = AppState.bridge(webView);
        launchPermissionDialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void pageLoaded() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.example/");
    }

    /** Answers the system's permission dialog, as Android does. */
    private String[] answerPermissionDialog(Intent dialog, int result) {
        String[] names = dialog.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        return names;
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void launchLoadsAppUrlBehindSplashAsksPermissionsThenStartsWizard() {
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://app.example/?v="));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashOverlay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS},
                answerPermissionDialog(launchPermissionDialog, PackageManager.PERMISSION_GRANTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(app).getNextStartedActivity().getAction());

        pageLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.splashOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void backClosesPageOverlaysElseGoesToBackground() {
        pageLoaded();
        activity.onBackPressed();
        assertTrue(lastJs().contains("handleAndroidBackPress"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"HANDLED\"");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"EXIT\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backDuringCallGoesToBackgroundWithoutAskingPage() {
        pageLoaded();
        bridge.setCallActive(true);
        String before = lastJs();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(before, lastJs());
    }

    @Test
    public void pushTokenIsStoredHandedToPageAndReadable() {
        Robolectric.buildService(VoiceCallFirebaseService.class).create().get().onNewToken("tok-123");
        assertTrue(lastJs().contains("window.onNativeFcmToken('tok-123')"));
        assertEquals("tok-123", bridge.getFcmToken());
    }

    @Test
    public void incomingCallFromPageRingsInFrontElseOpensCallScreen() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        bridge.onIncomingCallReceived("Budi", "62811111", "/static/FotoProfil/62811111.jpg", false);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(app).getNextStartedActivity());
        bridge.stopNativeRingtone();
        assertTrue(shadowOf(vibrator).isCancelled());

        controller.pause();
        bridge.onIncomingCallReceived("Budi", "62811111", "/static/FotoProfil/62811111.jpg", true);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Budi", screen.getStringExtra("caller_name"));
        assertEquals("video", screen.getStringExtra("call_type"));
        assertEquals("/static/FotoProfil/62811111.jpg", screen.getStringExtra("caller_foto"));
        assertTrue(bridge.isNativeIncomingScreenActive());
    }

    @Test
    public void answerBeforePageLoadIsHandedToPageOnce() {
        controller.newIntent(new Intent("com.melnonix.voicecall.ACTION_ANSWER_CALL")
                .putExtra("caller_id", "62811111").putExtra("caller_name", "Budi"));
        assertEquals("62811111", bridge.getPendingNativeAnswerCaller());
        assertEquals("", bridge.getPendingNativeAnswerCaller());

        pageLoaded();
        controller.newIntent(new Intent("com.melnonix.voicecall.ACTION_ANSWER_CALL")
                .putExtra("caller_id", "62811111").putExtra("caller_name", "Bu\\di\nSantoso"));
        assertTrue(lastJs().contains("handleNativeAnswer('62811111', false, 'Bu\\\\di\\nSantoso')"));
    }

    @Test
    public void speakerphoneRoutesCallAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        bridge.setSpeakerphone(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(bridge.isSpeakerphoneOn());

        bridge.setSpeakerphone(false);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(bridge.isSpeakerphoneOn());
    }

    @Test
    public void nativeSpeechTellsPageWhenDone() {
        bridge.speakNative("Halo", "id-ID");
        assertTrue(lastJs().contains("window.onNativeTtsDone()"));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        webView.evaluateJavascript("other", null);
        bridge.speakNative("Halo", "id-ID");
        assertTrue(lastJs().contains("window.onNativeTtsDone()"));
        assertNull(shadowOf(tts).getLastSpokenText());

        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("id-ID"));
        webView.evaluateJavascript("other", null);
        bridge.speakNative("Panggilan dari Budi", "id-ID");
        assertEquals("Panggilan dari Budi", shadowOf(tts).getLastSpokenText());
        assertEquals("other", lastJs());
        shadowOf(tts).getUtteranceProgressListener().onDone("tts_1");
        assertTrue(lastJs().contains("window.onNativeTtsDone()"));

        bridge.stopNativeTts();
        assertTrue(shadowOf(tts).isStopped());
    }

    private int inputTypeFor(int fieldType) {
        EditorInfo field = new EditorInfo();
        field.inputType = fieldType;
        webView.onCreateInputConnection(field);
        return field.inputType;
    }

    @Test
    public void numericKeyboardForNumberAndPhoneFieldsAndOnPageRequest() {
        int email = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        assertEquals(email, inputTypeFor(email));
        assertEquals(InputType.TYPE_CLASS_NUMBER, inputTypeFor(InputType.TYPE_CLASS_PHONE));
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                inputTypeFor(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

        bridge.setNumericKeyboard(true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, inputTypeFor(email));
        bridge.setNumericKeyboard(false);
        assertEquals(email, inputTypeFor(email));
    }

    @Test
    public void fileChosenForPageUploadIsHandedBack() {
        Uri[][] chosen = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Pilih Berkas", chooser.getStringExtra(Intent.EXTRA_TITLE));

        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }

    @Test
    public void pageMicAndCameraRequestIsGrantedAfterRuntimePermission() {
        String[][] granted = new String[1][];
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://app.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { }
        };
        answerPermissionDialog(launchPermissionDialog, PackageManager.PERMISSION_DENIED);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertNull(granted[0]);

        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                answerPermissionDialog(shadowOf(activity).getNextStartedActivityForResult().intent,
                        PackageManager.PERMISSION_GRANTED));
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);

        boolean[] denied = new boolean[1];
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://other.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);
    }

    private boolean linkOpened(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void externalLinksOpenOutsideTheApp() {
        for (String url : new String[]{"tel:0812345", "mailto:a@b.example", "whatsapp://send?phone=62812",
                "https://other.example/berita", "intent://scan/#Intent;scheme=zxing;end"}) {
            assertTrue(url, linkOpened(url));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url.startsWith("intent:") ? "zxing://scan/" : url, opened.getDataString());
        }
        assertFalse(linkOpened("https://app.example/chat"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageGetsSessionCookieAppVersionAndHidesSplash() {
        bridge.syncAuthToken("abc123");
        assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("user_session=abc123"));
        assertEquals("38.4.50", bridge.getAppVersion());

        bridge.hideSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.splashOverlay).getVisibility());
    }
}
