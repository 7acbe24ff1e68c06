/*
 * Hosts the web app in a WebView and connects it to native call features: ringing and vibration,
 * audio routing, showing over the lock screen, a foreground call service, text-to-speech, the push
 * token and in-app APK updates. Answer and return-to-call intents pass through handleIntent. It
 * records the caller, then either pushes the answer into the page at once or parks it in the
 * pendingAnswer fields until onPageFinished or the page itself collects it. The page calls back
 * through WebAppInterface, registered as AndroidBridge, whose methods run on WebView's background
 * thread. For that reason shared flags are volatile and the pending-answer fields are guarded by
 * the activity's monitor. Static entry points reach the live activity through sInstance, which
 * onCreate sets and onDestroy clears.
 */
package com.melnonix.voicecall;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "VoiceCallMainActivity";
    /**
     * Base page loaded at start. isAppOrigin compares scheme, host and port against it, so
     * changing it also changes which pages stay inside the WebView and which may get microphone
     * and camera access.
     */
    private static final String APP_URL = "https://app.example/";
    /**
     * Shared by the startup permission request and the WebView media request.
     * onRequestPermissionsResult cannot tell them apart and handles both the same way.
     */
    private static final int PERMISSION_REQ_CODE = 2026;

    /**
     * Matched in onActivityResult so the picker's result goes back to mFilePathCallback.
     */
    private static final int FILE_CHOOSER_REQ_CODE = 3030;

    private WebView webView;
    private ProgressBar progressBar;
    private View splashOverlay;
    /**
     * Kept in a field so onResume can call retryInstallApk when the user returns from the
     * install-source settings screen.
     */
    private WebAppInterface webAppInterface;

    private TextToSpeech textToSpeech;
    private Ringtone nativeRingtone;
    private Vibrator nativeVibrator;
    /**
     * Set only by the TTS init callback. Until it is true, speakNative skips speaking and reports
     * completion straight away.
     */
    private boolean isTtsReady = false;
    /**
     * The pendingAnswer fields hold an answered call until the page can act on it. Every read and
     * write of them happens inside synchronized blocks on this activity.
     */
    private String pendingAnswerCallerId = null;
    private String pendingAnswerCallerName = null;
    private boolean pendingAnswerIsVideo = false;
    /**
     * Set in onPageFinished. Until then, answers are parked instead of dispatched, and the call
     * screen and permission wizard are not touched.
     */
    private boolean isPageLoaded = false;

    /**
     * Volatile because bridge methods write it from WebView's thread while lifecycle callbacks and
     * delayed handlers read it on the UI thread.
     */
    private volatile boolean isCallActive = false;
    /**
     * Label sent to the call service when no caller name is known. setCallActiveWithInfo restores
     * it when a call ends.
     */
    private String activeCallerName = "Panggilan Suara / Video";
    private String activeCallerNumber = "";
    /**
     * Written by the download thread only after the signature check passes, and read on the UI
     * thread by launchApkInstaller.
     */
    private volatile File pendingApkFile = null;
    /**
     * True while the user has been sent to the unknown-sources settings screen. onResume then
     * retries the install once the permission is there.
     */
    private volatile boolean awaitingInstallPermission = false;
    /**
     * Last route requested through applyAudioRoute; it is not read back from AudioManager.
     * resetAudioRoute returns it to true.
     */
    private volatile boolean speakerRouteOn = true;

    /**
     * Most recently created activity, used by the static methods. It is null before the first
     * onCreate and after that instance's onDestroy.
     */
    private static MainActivity sInstance;

    /**
     * May return null when no activity is alive, so callers must check.
     */
    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent initIntent = getIntent();
        // Window flags are applied before super.onCreate for answer and return launches, so the
        // first frame can already appear above the keyguard.
        if (initIntent != null && isCallRelatedAction(initIntent.getAction())) {
            applyLockscreenFlags(true);
        }

        super.onCreate(savedInstanceState);
        // Published before the WebView exists, so static callers can see an activity whose webView
        // field is still null; every static entry point checks for that.
        sInstance = this;
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        splashOverlay = findViewById(R.id.splashOverlay);
        progressBar = findViewById(R.id.progressBar);

        // TTS and the WebView client are set up before handleIntent and loadUrl. The client's
        // onPageFinished is what drains a parked answer, so it must be in place before the first
        // load.
        setupTts();
        setupWebView();
        checkAndRequestPermissions();

        // Routes back presses from the dispatcher into the same handler as the onBackPressed
        // override.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleAppBackPress();
            }
        });

        // Handle possible incoming notification or direct answer intent
        handleIntent(initIntent);
        
        // Ambil Token FCM jika ada
        fetchAndStoreFcmToken();
        
        // Load the app URL on a fresh start; hide the splash right away when answering a call
        if (webView != null && webView.getUrl() == null) {
            // Both branches load the same address with a millisecond timestamp in the v parameter,
            // which makes every launch URL distinct. The answer branch also hides the splash at
            // once so it does not cover the call.
            if (pendingAnswerCallerId == null || pendingAnswerCallerId.isEmpty()) {
                webView.loadUrl(APP_URL + "?v=" + System.currentTimeMillis());
            } else {
                if (splashOverlay != null) {
                    splashOverlay.setVisibility(View.GONE);
                }
                webView.loadUrl(APP_URL + "?v=" + System.currentTimeMillis());
            }
        }
    }

    // Asal (skema, host, port) yang sama dengan APP_URL
    private static boolean isAppOrigin(Uri uri) {
        Uri app = Uri.parse(APP_URL);
        return uri != null && app.getScheme().equals(uri.getScheme()) && app.getHost().equals(uri.getHost())
                && app.getPort() == uri.getPort();
    }

    private boolean isCallRelatedAction(String action) {
        // Accepts the bare and the package-qualified answer action plus return-to-call. onCreate
        // uses it only to decide whether to set lock-screen flags early.
        if (action == null) return false;
        return "ACTION_ANSWER_CALL".equals(action) ||
               "com.melnonix.voicecall.ACTION_ANSWER_CALL".equals(action) ||
               "com.melnonix.voicecall.ACTION_RETURN_TO_CALL".equals(action);
    }

    private void applyLockscreenFlags(boolean isIncomingOrActive) {
        // Posted to the UI thread because bridge methods running on WebView's thread call it.
        // Passing true adds the four window flags, and on 8.1+ the method equivalents too. Passing
        // false clears only KEEP_SCREEN_ON and leaves the other flags in place.
        runOnUiThread(() -> {
            try {
                if (isIncomingOrActive) {
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON  |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        setShowWhenLocked(true);
                        setTurnScreenOn(true);
                    }
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception e) {
                Log.w(TAG, "applyLockscreenFlags warning: " + e.getMessage());
            }
        });
    }

    private void hideNativeSplashScreen() {
        runOnUiThread(() -> {
            // Fades out over 250 ms and then sets GONE. It only acts while the overlay is VISIBLE,
            // so later calls after it is hidden do nothing.
            if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE) {
                splashOverlay.animate()
                        .alpha(0f)
                        .setDuration(250)
                        .withEndAction(() -> {
                            if (splashOverlay != null) {
                                splashOverlay.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // The answer path tells the push service the call was answered and wakes and unlocks the
        // screen. It stops local ringing, routes audio, clears the incoming notification and wake
        // lock, and broadcasts a cancel. It then resolves the caller, starts the call service and
        // delivers or parks the answer.
        if ("ACTION_ANSWER_CALL".equals(action) || "com.melnonix.voicecall.ACTION_ANSWER_CALL".equals(action)) {
            VoiceCallFirebaseService.markCallAnswered();
            applyLockscreenFlags(true);

            // requestDismissKeyguard exists only from API 26. With a null callback the result is
            // ignored, and any exception is swallowed so the answer continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    if (km != null) km.requestDismissKeyguard(this, null);
                } catch (Exception ignored) {}
            }
            stopNativeRingtoneInternal();

            // Defaults to a voice call when the extra is missing.
            boolean isVideo = intent.getBooleanExtra("is_video", false);

            // If it's a video call, we want the speakerphone on by default.
            // Voice calls use the earpiece.
            applyAudioRoute(isVideo);

            if (splashOverlay != null) splashOverlay.setVisibility(View.GONE);
            hideNativeSplashScreen();

            // Cancel notification and release wake lock from FirebaseService
            try {
                android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(VoiceCallFirebaseService.NOTIF_CALL_ID);
                VoiceCallFirebaseService.releaseCallWakeLock();

                // Broadcast the call cancellation within the app
                Intent cancelIntent = new Intent("com.melnonix.voicecall.CALL_CANCELLED");
                // setPackage limits delivery to receivers inside this app.
                cancelIntent.setPackage(getPackageName());
                sendBroadcast(cancelIntent);
            } catch (Exception ignored) {}

            String callerId = intent.getStringExtra("caller_id");
            String callerName = intent.getStringExtra("caller_name");

            // A blank id becomes "*". The name prefers caller_name, falls back to the id, and
            // otherwise keeps the previous activeCallerName. For example, an id of "0812" with an
            // empty name gives the name "0812", while a blank id with a null name leaves the
            // default label.
            if (callerId == null || callerId.trim().isEmpty()) {
                callerId = "*";
            }

            if (callerName != null && !callerName.isEmpty()) {
                activeCallerName = callerName;
            } else if (!"*".equals(callerId)) {
                activeCallerName = callerId;
            }
            activeCallerNumber = callerId;

            isCallActive = true;
            // Only the custom WebView subclass supports keeping the camera running when the
            // activity goes to the background.
            if (webView instanceof VoiceCallWebView) {
                ((VoiceCallWebView) webView).setKeepCameraAliveInBackground(true);
            }
            startOrUpdateCallService(true, activeCallerName, activeCallerNumber);

            // The pending fields are always written first. If the page has already loaded, the
            // answer is sent now and the id and name are cleared; otherwise onPageFinished or
            // getPendingNativeAnswerCaller consumes them later. The same lock keeps this from
            // racing either of those.
            synchronized (this) {
                pendingAnswerCallerId = callerId;
                pendingAnswerCallerName = activeCallerName;
                pendingAnswerIsVideo = isVideo;
                if (isPageLoaded) {
                    dispatchAnswerCallToWeb(callerId, isVideo, pendingAnswerCallerName);
                    pendingAnswerCallerId = null;
                    pendingAnswerCallerName = null;
                }
            }
        } else if ("com.melnonix.voicecall.ACTION_RETURN_TO_CALL".equals(action)) {
            hideNativeSplashScreen();
            if (isCallActive) {
                applyLockscreenFlags(true);
                ensureCallScreenVisibleInWeb();
            }
        }
    }

    private void ensureCallScreenVisibleInWeb() {
        runOnUiThread(() -> {
            // Does nothing until the page has loaded. Each step checks with typeof, so page
            // functions or variables that do not exist are skipped instead of throwing.
            if (webView != null && isPageLoaded) {
                String js =
                        "(function(){" +
                        "if (typeof window.ensureWebSocketConnected === 'function') { window.ensureWebSocketConnected(false); }" +
                        "if (typeof currentCallId !== 'undefined' && currentCallId) {" +
                        "  var cs = document.getElementById('call-screen');" +
                        "  if (cs) cs.classList.remove('hidden');" +
                        "}" +
                        "})();";
                webView.evaluateJavascript(js, null);
            }
        });
    }

    // Isi string JS berkutip tunggal: kutip dibuang, backslash dan pindah baris di-escape
    private static String jsText(String s) {
        // Backslashes are doubled first; doing it later would double the backslashes added for
        // newlines. For example, a'b, newline, c becomes ab\nc, which the JS literal reads back as
        // ab, newline, c. A null argument throws, so callers replace null first.
        return s.replace("\\", "\\\\").replace("'", "").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void dispatchAnswerCallToWeb(String callerId, boolean isVideo, String callerName) {
        runOnUiThread(() -> {
            if (webView == null) return;
            // A null id becomes "*" and a null name falls back to the escaped id. The boolean is
            // concatenated as a bare true or false literal.
            String safeId = callerId == null ? "*" : callerId;
            safeId = jsText(safeId);
            String safeName = callerName == null ? safeId : callerName;
            safeName = jsText(safeName);

            // Sets the window.autoAccept globals for the page to read, hides its splash and
            // incoming screens, and then prefers handleNativeAnswer over answerIncomingCall.
            String js =
                    "(function(){" +
                    "window.autoAcceptCaller = '" + safeId + "';" +
                    "window.autoAcceptVideo = " + isVideo + ";" +
                    "window.autoAcceptCallerName = '" + safeName + "';" +
                    "var sp = document.getElementById('app-splash-screen'); if (sp) sp.style.display = 'none';" +
                    "var inc = document.getElementById('incoming-screen'); if (inc) inc.classList.add('hidden');" +
                    "if (typeof window.handleNativeAnswer === 'function') {" +
                    "  window.handleNativeAnswer('" + safeId + "', " + isVideo + ", '" + safeName + "');" +
                    "} else if (typeof window.answerIncomingCall === 'function') {" +
                    "  window.answerIncomingCall();" +
                    "}" +
                    "})();";
            webView.evaluateJavascript(js, null);

            // After 400 ms, if the call is still active but the page has no currentCallId, the
            // screens are hidden again. If the page holds a pendingOffer, autoAcceptCaller is
            // cleared and the accept button is clicked to finish answering.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (webView != null && isCallActive) {
                    String verifyJs = "(function(){" +
                            "if (typeof currentCallId !== 'undefined' && currentCallId) return;" +
                            "var sp = document.getElementById('app-splash-screen'); if (sp) sp.style.display = 'none';" +
                            "var inc = document.getElementById('incoming-screen'); if (inc) inc.classList.add('hidden');" +
                            "if (typeof pendingOffer !== 'undefined' && pendingOffer) {" +
                            "  window.autoAcceptCaller = null;" +
                            "  var btn = document.getElementById('btn-accept'); if (btn) btn.click();" +
                            "}" +
                            "})();";
                    webView.evaluateJavascript(verifyJs, null);
                }
            }, 400);
        });
    }

    private void startNativeRingtoneInternal() {
        runOnUiThread(() -> {
            try {
                // If already playing, let it ring
                if (nativeRingtone != null && nativeRingtone.isPlaying()) return;
                
                // Set STREAM_RING volume to high for loud ringing
                try {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (audioManager != null) {
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                        // The ring stream is set to 85% of its maximum, with a floor of 1. A
                        // maximum of 7 gives round(5.95) = 6, and a maximum of 15 gives
                        // round(12.75) = 13.
                        int targetVolume = (int) Math.round(maxVolume * 0.85);
                        if (targetVolume < 1) targetVolume = 1;
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, targetVolume, 0);
                    }
                } catch (Exception ignored) {}
                
                // Get default ringtone
                Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // Falls back to the default notification tone when no ringtone URI is configured.
                // getRingtone can still return null, which skips playback but not vibration.
                if (notificationUri == null) {
                    notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                nativeRingtone = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
                if (nativeRingtone != null) {
                    // Use audio attributes for loud ringtone playback in background / foreground
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                        nativeRingtone.setAudioAttributes(aa);
                    }
                    // Loop playback on API 28+
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        nativeRingtone.setLooping(true);
                    }
                    nativeRingtone.play();
                }
                
                // Start repeating vibration pattern
                nativeVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (nativeVibrator != null && nativeVibrator.hasVibrator()) {
                    // Waveform timings alternate off and on: 0 ms off, 1000 ms on, 1000 ms off. A
                    // repeat index of 0 loops from the start until stopNativeRingtoneInternal
                    // cancels it.
                    long[] pattern = new long[]{0, 1000, 1000};
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                        nativeVibrator.vibrate(effect);
                    } else {
                        nativeVibrator.vibrate(pattern, 0);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "startNativeRingtoneInternal error: " + e.getMessage());
            }
        });
    }

    private void stopNativeRingtoneInternal() {
        runOnUiThread(() -> {
            try {
                // Stopping the ringtone and cancelling vibration sit in separate try blocks, so a
                // failure in one still lets the other run. The vibrator is cancelled whether or
                // not it is running.
                if (nativeRingtone != null && nativeRingtone.isPlaying()) {
                    nativeRingtone.stop();
                }
            } catch (Exception ignored) {}
            try {
                if (nativeVibrator != null) {
                    nativeVibrator.cancel();
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Public entry for other components reached through getInstance; it just forwards to the
     * internal method.
     */
    public void stopNativeRingtone() {
        stopNativeRingtoneInternal();
    }

    private void startOrUpdateCallService(boolean active, String callerName, String callerNumber) {
        // An active call sends ACTION_START with the caller's name and number. A null or empty
        // name, or a null number, falls back to the activeCaller fields. From API 26 it must start
        // as a foreground service. Stopping uses a plain startService with ACTION_STOP, and
        // failures are only logged.
        try {
            Intent serviceIntent = new Intent(this, CallForegroundService.class);
            if (active) {
                serviceIntent.setAction("ACTION_START");
                String name = callerName == null || callerName.isEmpty() ? activeCallerName : callerName;
                String number = callerNumber == null ? activeCallerNumber : callerNumber;
                serviceIntent.putExtra("EXTRA_CALLER_NAME", name);
                serviceIntent.putExtra("EXTRA_CALLER_NUMBER", number);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            } else {
                serviceIntent.setAction("ACTION_STOP");
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.w(TAG, "startOrUpdateCallService warning: " + e.getMessage());
        }
    }

    private void setupTts() {
        try {
            // Runs when the engine finishes binding. On success it marks TTS ready, tries the
            // Indonesian locale and registers the progress listener. On failure, speakNative keeps
            // reporting immediate completion.
            textToSpeech = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    isTtsReady = true;
                    try {
                        textToSpeech.setLanguage(new Locale("id", "ID"));
                    } catch (Exception ignored) {}
                    // onDone and onError both call window.onNativeTtsDone, so the page is told
                    // when speech ends either way. The listener runs off the UI thread, so each
                    // call is posted there before touching the WebView.
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {}
                        @Override
                        public void onDone(String utteranceId) {
                            runOnUiThread(() -> {
                                if (webView != null) {
                                    webView.evaluateJavascript(
                                        "if (typeof window.onNativeTtsDone === 'function') window.onNativeTtsDone();",
                                        null
                                    );
                                }
                            });
                        }
                        @Override
                        public void onError(String utteranceId) {
                            runOnUiThread(() -> {
                                if (webView != null) {
                                    webView.evaluateJavascript(
                                        "if (typeof window.onNativeTtsDone === 'function') window.onNativeTtsDone();",
                                        null
                                    );
                                }
                            });
                        }
                    });
                } else {
                    Log.e(TAG, "TTS Initialization failed: " + status);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "setupTts error: " + e.getMessage());
        }
    }

    /**
     * The single outstanding file-chooser callback. WebView expects each callback to receive
     * exactly one value, including null for cancel, before it will open another chooser.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private void setupWebView() {
        if (webView == null) return;
        try {
            // Setting the background before any page paints avoids a white flash behind the splash
            // overlay.
            webView.setBackgroundColor(Color.parseColor("#0b141a"));
            
            // Mengaktifkan remote debugging khusus untuk mode pengembangan
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            WebSettings settings = webView.getSettings();
            // JavaScript is required by the bridge and the injected scripts. Turning off the
            // user-gesture rule lets script-started media, such as call audio after a native
            // answer, play without a tap. LOAD_NO_CACHE fetches every resource from the network.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);

            // Bersihkan cache WebView jika versi cache tersimpan lebih lama dari versi saat ini
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("voicecall_prefs", MODE_PRIVATE);
                // On first run the stored value defaults to 0, which is below 64, so the cache is
                // cleared once and 64 is saved. Later launches skip this until the constant in
                // code is raised above the stored value.
                int lastCacheVer = prefs.getInt("last_cache_ver", 0);
                int currentVer = 64; // Naikkan angka ini untuk memaksa pembersihan cache di pengguna lama
                if (lastCacheVer < currentVer) {
                    webView.clearCache(true);
                    prefs.edit().putInt("last_cache_ver", currentVer).apply();
                }
            } catch (Exception ignored) {}

            try {
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Pages loaded over https may not pull in http subresources.
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are accepted for this WebView only; the call covers only
                    // webView.
                    cm.setAcceptThirdPartyCookies(webView, true);
                }
            } catch (Exception e) {
                Log.w(TAG, "CookieManager init warning: " + e.getMessage());
            }

            webAppInterface = new WebAppInterface(this);
            // Script in the page reaches every @JavascriptInterface method below as
            // window.AndroidBridge. The injected scripts check for that exact name.
            webView.addJavascriptInterface(webAppInterface, "AndroidBridge");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Once set, answers go straight to the page instead of being parked. This runs
                    // on every page finish, including in-app navigations and reloads.
                    isPageLoaded = true;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // 1. Inject numeric keyboard filters natively into all phone number fields
                    String numericFilterJs = 
                        "(function() {" +
                        "  try {" +
                        "    ['login-notelp', 'reg-notelp', 'new-contact-notelp'].forEach(function(id) {" +
                        "      var el = document.getElementById(id);" +
                        "      if (el) {" +
                        "        el.setAttribute('type', 'tel');" +
                        "        el.setAttribute('inputmode', 'numeric');" +
                        "        el.setAttribute('pattern', '[0-9]*');" +
                        "        el.setAttribute('autocomplete', 'off');" +
                        "        if (!el.__numFilterAttached) {" +
                        "          el.__numFilterAttached = true;" +
                        "          var enableNum = function() {" +
                        "            if (window.AndroidBridge && typeof window.AndroidBridge.setNumericKeyboard === 'function') {" +
                        "              window.AndroidBridge.setNumericKeyboard(true);" +
                        "            }" +
                        "          };" +
                        "          var disableNum = function() {" +
                        "            if (window.AndroidBridge && typeof window.AndroidBridge.setNumericKeyboard === 'function') {" +
                        "              window.AndroidBridge.setNumericKeyboard(false);" +
                        "            }" +
                        "          };" +
                        "          el.addEventListener('touchstart', enableNum, {passive: true});" +
                        "          el.addEventListener('mousedown', enableNum);" +
                        "          el.addEventListener('focus', enableNum);" +
                        "          el.addEventListener('blur', disableNum);" +
                        "          el.addEventListener('input', function() {" +
                        "            var cleaned = this.value.replace(/[^0-9+]/g, '');" +
                        "            if (this.value !== cleaned) this.value = cleaned;" +
                        "          });" +
                        "        }" +
                        "      }" +
                        "    });" +
                        "  } catch(e) {}" +
                        "})();";
                    // For the three phone fields it sets tel input attributes and attaches
                    // listeners once per element, guarded by __numFilterAttached, so later page
                    // finishes do not stack them. Touch, mouse or focus turns on the native
                    // numeric keyboard, and blur turns it off. Input keeps only digits and +, so
                    // "+62 812-3" becomes "+628123".
                    webView.evaluateJavascript(numericFilterJs, null);

                    // 2. Synchronize Token session fixes
                    String authFixJs = 
                        "(function() {" +
                        "  try {" +
                        "    var u = JSON.parse(localStorage.getItem('voicecall_user') || 'null');" +
                        "    if (u && u.token) {" +
                        "      document.cookie = 'user_session=' + encodeURIComponent(u.token) + '; path=/; domain=' + window.location.hostname + '; max-age=2592000';" +
                        "      if (window.AndroidBridge && typeof window.AndroidBridge.syncAuthToken === 'function') {" +
                        "        window.AndroidBridge.syncAuthToken(u.token);" +
                        "      }" +
                        "    }" +
                        "    if (!window.__voicecall_fetch_interceptor_installed) {" +
                        "      window.__voicecall_fetch_interceptor_installed = true;" +
                        "      var _origFetch = window.fetch;" +
                        "      window.fetch = function(input, init) {" +
                        "        init = init || {};" +
                        "        try {" +
                        "          var user = JSON.parse(localStorage.getItem('voicecall_user') || 'null');" +
                        "          if (user && user.token) {" +
                        "            init.headers = init.headers || {};" +
                        "            if (init.headers instanceof Headers) {" +
                        "              if (!init.headers.has('Authorization')) init.headers.set('Authorization', 'Bearer ' + user.token);" +
                        "            } else if (Array.isArray(init.headers)) {" +
                        "              init.headers.push(['Authorization', 'Bearer ' + user.token]);" +
                        "            } else {" +
                        "              if (!init.headers['Authorization']) init.headers['Authorization'] = 'Bearer ' + user.token;" +
                        "            }" +
                        "            if (typeof input === 'string') {" +
                        "              if (input.indexOf('/api/contacts/saved') !== -1 && input.indexOf('token=') === -1) {" +
                        "                input += (input.indexOf('?') === -1 ? '?' : '&') + 'token=' + encodeURIComponent(user.token);" +
                        "              }" +
                        "            }" +
                        "          }" +
                        "        } catch(e) { console.error('Fetch interceptor error:', e); }" +
                        "        return _origFetch.call(this, input, init);" +
                        "      };" +
                        "    }" +
                        "    if (u && typeof window.refreshContacts === 'function') {" +
                        "      window.refreshContacts();" +
                        "    }" +
                        "  } catch(err) { console.error('Auth fix injection error:', err); }" +
                        "})();";
                    // If localStorage holds a user token, it writes it to a user_session cookie
                    // for 2592000 s, which is 30 days, and passes it to syncAuthToken. A fetch
                    // wrapper is installed once per page. It adds a Bearer header when none is
                    // present and appends a token query to string URLs for /api/contacts/saved
                    // that lack one. refreshContacts is then called when a user exists.
                    webView.evaluateJavascript(authFixJs, null);

                    // 3. Deliver FCM Token and Branding data
                    android.content.SharedPreferences pref = getSharedPreferences("voicecall_prefs", Context.MODE_PRIVATE);
                    // An empty value means no token has been fetched yet. In that case
                    // fetchAndStoreFcmToken delivers it when it arrives.
                    String savedToken = pref.getString("fcm_token", "");
                    if (!savedToken.isEmpty()) {
                        String js = "if(typeof window.onNativeFcmToken === 'function'){ window.onNativeFcmToken('" + savedToken + "'); }";
                        webView.evaluateJavascript(js, null);
                    }

                    webView.evaluateJavascript("if(typeof window.updateAppBranding === 'function'){ window.updateAppBranding(); }", null);

                    try {
                        // Flushing writes the cookies set by the auth script to storage, so they
                        // survive the process being killed.
                        CookieManager.getInstance().flush();
                    } catch (Exception ignored) {}

                    // Drains an answer parked before the page loaded. Dispatch is skipped when the
                    // URL already carries native_action=answer, but the id is cleared either way
                    // so the answer is used only once. The name and video flag are left as they
                    // are and are overwritten by the next answer.
                    synchronized (MainActivity.this) {
                        if (pendingAnswerCallerId != null) {
                            if (url == null || !url.contains("native_action=answer")) {
                                dispatchAnswerCallToWeb(pendingAnswerCallerId, pendingAnswerIsVideo, pendingAnswerCallerName);
                            }
                            pendingAnswerCallerId = null;
                        }
                    }
                    
                    // The 350 ms delay gives the injected scripts time to run before the splash
                    // fades.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> hideNativeSplashScreen(), 350);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Both overloads, the request-based one and the deprecated string one, feed
                    // the same check, so the rules hold on every API level.
                    return handleCustomUri(request.getUrl());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleCustomUri(Uri.parse(url));
                }

                private boolean handleCustomUri(Uri uri) {
                    if (uri == null) return false;
                    String scheme = uri.getScheme();
                    if (scheme == null) return false;
                    
                    // Halaman situs lain dibuka di browser, bukan di WebView yang memegang AndroidBridge
                    boolean otherSite = (scheme.equals("http") || scheme.equals("https")) && !isAppOrigin(uri);
                    if (otherSite || scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("whatsapp") || scheme.equals("intent")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // intent: links are parsed into a real Intent. Adding BROWSABLE and
                            // clearing the component and selector means only activities that
                            // accept browsable links can receive it, never a specific component
                            // named in the link.
                            if (scheme.equals("intent")) {
                                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                            }
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            Log.e(TAG, "Gagal membuka skema URL eksternal: " + uri, e);
                            // Still returns true when no app can handle the link, so the WebView
                            // does not try to load a scheme it cannot display.
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Only main-frame errors remove the splash, so the user is not stuck on it.
                    // Failed subresources only hide the progress bar.
                    if (request != null && request.isForMainFrame()) {
                        hideNativeSplashScreen();
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar is hidden from 90% on, without waiting for 100 or for
                    // onPageFinished.
                    if (newProgress >= 90 && progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Page console output goes to logcat under the VoiceCallWeb tag. Returning
                    // true suppresses WebView's own console logging.
                    Log.d("VoiceCallWeb", "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + " -- Line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                    return true;
                }

                // Allow the app's own page (not another site) to request mic/camera permission directly
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    runOnUiThread(() -> {
                        try {
                            // Requests from other origins are denied. If the app already holds
                            // both RECORD_AUDIO and CAMERA, every resource the page asked for is
                            // granted at once. Otherwise the request is held in
                            // pendingPermissionRequest until onRequestPermissionsResult.
                            if (!isAppOrigin(request.getOrigin())) {
                                request.deny();
                                return;
                            }
                            java.util.List<String> permList = new java.util.ArrayList<>();
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                permList.add(Manifest.permission.RECORD_AUDIO);
                            }
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                permList.add(Manifest.permission.CAMERA);
                            }
                            if (permList.isEmpty()) {
                                request.grant(request.getResources());
                            } else {
                                pendingPermissionRequest = request;
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        permList.toArray(new String[0]),
                                        PERMISSION_REQ_CODE);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "onPermissionRequest error: " + e.getMessage());
                        }
                    });
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    try {
                        // Any earlier callback still waiting gets null first, which closes that
                        // request in the page before the new one takes its place.
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                        }
                        mFilePathCallback = filePathCallback;

                        // Any MIME type is offered, limited to openable content. Only one result
                        // is returned, because onActivityResult reads just the intent's data URI.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");

                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Pilih Berkas");
                        startActivityForResult(chooserIntent, FILE_CHOOSER_REQ_CODE);
                        // Returning true tells WebView the app owns the callback. On an exception
                        // the callback is dropped and false is returned, so WebView handles the
                        // cancel itself.
                        return true;
                    } catch (Exception e) {
                        mFilePathCallback = null;
                        return false;
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "setupWebView error: " + e.getMessage(), e);
        }
    }

    /**
     * Held only while the OS dialog started by onPermissionRequest is open;
     * onRequestPermissionsResult clears it.
     */
    private PermissionRequest pendingPermissionRequest;

    private void checkAndRequestPermissions() {
        try {
            // Collects the microphone, camera and, from API 33, notification permissions that are
            // not yet granted.
            java.util.List<String> needed = new java.util.ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.CAMERA);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
            // When any permission is missing, the OS dialog is shown and the special-permission
            // wizard waits for onRequestPermissionsResult. Otherwise the wizard opens after 1200
            // ms, provided the activity is not finishing, no call is active, no answer is pending
            // and no incoming screen is showing, so it never covers a call.
            if (!needed.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        needed.toArray(new String[0]),
                        PERMISSION_REQ_CODE);
            } else {
                // Runtime permissions lengkap — baru tampilkan wizard izin khusus.
                // Kalau OS menampilkan dialog izin runtime (onRequestPermissionsResult), wizard ditunda
                // sampai pengguna menjawab dialog itu.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!isFinishing() && !isCallActive && pendingAnswerCallerId == null && !IncomingCallActivity.isShowing()) {
                        DevicePermissionHelper.showPermissionWizardIfNeeded(MainActivity.this);
                    }
                }, 1200);
            }
        } catch (Exception e) {
            Log.w(TAG, "checkAndRequestPermissions error: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permission flows share this code. A held WebView request is granted its requested
        // resources and cleared, and then the wizard follows after 500 ms under the same call
        // guards.
        if (requestCode == PERMISSION_REQ_CODE) {
            if (pendingPermissionRequest != null) {
                try {
                    pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                } catch (Exception ignored) {}
                pendingPermissionRequest = null;
            }
            // Lanjutkan wizard izin khusus setelah dialog runtime dijawab
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !isCallActive && pendingAnswerCallerId == null && !IncomingCallActivity.isShowing()) {
                    DevicePermissionHelper.showPermissionWizardIfNeeded(MainActivity.this);
                }
            }, 500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with a data URI gives a one-element array. Cancel or a missing URI gives null,
        // which WebView treats as a cancelled pick. The callback is then cleared so the next
        // chooser starts fresh.
        if (requestCode == FILE_CHOOSER_REQ_CODE) {
            if (mFilePathCallback == null) return;
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                try {
                    mFilePathCallback.onReceiveValue(results);
                } catch (Exception ignored) {}
                mFilePathCallback = null;
            }
        }

    private void fetchAndStoreFcmToken() {
        try {
            // The token arrives asynchronously. It is saved under fcm_token in voicecall_prefs,
            // the same store that onPageFinished and getFcmToken read. If the page is not loaded
            // yet, the immediate delivery finds no handler, and the next onPageFinished sends the
            // saved token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult();
                        Log.d(TAG, "Fetched FCM Token");
                        getSharedPreferences("voicecall_prefs", MODE_PRIVATE)
                                .edit()
                                .putString("fcm_token", token)
                                .apply();
                        deliverFcmTokenToWeb(token);
                    } else {
                        Log.w(TAG, "Fetching FCM token failed", task.getException());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "FCM token callback error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "fetchAndStoreFcmToken error: " + e.getMessage());
        }
    }
    
    /**
     * Static so components without an activity reference can push a token. Single quotes are
     * removed before quoting. The first handler the page defines wins, tried in order:
     * onNativeFcmToken, onFcmTokenReceived, then saveFcmTokenToServer.
     */
    public static void deliverFcmTokenToWeb(String token) {
        MainActivity act = sInstance;
        if (act != null && act.webView != null && token != null) {
            act.runOnUiThread(() -> {
                try {
                    String safeToken = token.replace("'", "");
                    String js = "if (typeof window.onNativeFcmToken === 'function') { " +
                                "window.onNativeFcmToken('" + safeToken + "'); " +
                                "} else if (typeof window.onFcmTokenReceived === 'function') { " +
                                "window.onFcmTokenReceived('" + safeToken + "'); " +
                                "} else if (typeof window.saveFcmTokenToServer === 'function') { " +
                                "window.saveFcmTokenToServer('" + safeToken + "'); }";
                    sInstance.webView.evaluateJavascript(js, null);
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Runs on the UI thread. It clears the active flag and keep-screen-on, stops ringing and tells
     * the page through handleNativeDecline, or by clicking its decline button, and then stops the
     * call service. A null id becomes "" and a null type becomes "voice".
     */
    public static void declineIncomingCallFromNative(String callerId, String callType) {
        MainActivity act = sInstance;
        if (act != null) {
            act.runOnUiThread(() -> {
                act.isCallActive = false;
                act.applyLockscreenFlags(false);
                act.stopNativeRingtoneInternal();
                if (act.webView != null) {
                    String safeId = callerId == null ? "" : jsText(callerId);
                    String safeType = callType == null ? "voice" : jsText(callType);
                    String js = "(function(){" +
                            "if (typeof window.handleNativeDecline === 'function') {" +
                            "  window.handleNativeDecline('" + safeId + "', '" + safeType + "');" +
                            "} else {" +
                            "  var incDecline = document.getElementById('btn-decline');" +
                            "  if (incDecline) incDecline.click();" +
                            "}" +
                            "})();";
                    act.webView.evaluateJavascript(js, null);
                }
                act.startOrUpdateCallService(false, null, null);
            });
        }
    }

    public static void endActiveCallFromNative() {
        MainActivity act = sInstance;
        if (act != null) {
            // Notify the server of the ended call directly
            String num = act.activeCallerNumber;
            if (num != null && !num.isEmpty()) {
                IncomingCallActivity.sendEndCallToServerAsync(num);
            }
            act.runOnUiThread(() -> {
                act.isCallActive = false;
                act.applyLockscreenFlags(false);
                if (act.webView != null) {
                    // The page picks one action: decline if the incoming screen is showing,
                    // otherwise click end if a call id exists, otherwise call endCallUI.
                    String js = "(function(){" +
                            "const btn = document.getElementById('btn-end');" +
                            "const incDecline = document.getElementById('btn-decline');" +
                            "const incScreen = document.getElementById('incoming-screen');" +
                            "if (incScreen && !incScreen.classList.contains('hidden') && incDecline) {" +
                            "  incDecline.click();" +
                            "} else if (btn && typeof currentCallId !== 'undefined' && currentCallId) {" +
                            "  btn.click();" +
                            "} else if (typeof endCallUI === 'function') {" +
                            "  endCallUI();" +
                            "}" +
                            "})();";
                    act.webView.evaluateJavascript(js, null);
                }
                act.startOrUpdateCallService(false, null, null);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read by handleIncomingCallReceivedFromWeb to decide between ringing in the app and
        // opening the full incoming-call screen.
        isResumed = true;

        if (awaitingInstallPermission && webAppInterface != null) {
            // Below API 26 no per-app install permission exists, so the install is retried right
            // away. From API 26 it is retried only after the user has granted it in settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    getPackageManager().canRequestPackageInstalls()) {
                webAppInterface.retryInstallApk();
            }
        }

        if (webView != null) {
            try {
                webView.onResume();
                webView.resumeTimers();

                // Reconnect WebSocket and check call status
                webView.evaluateJavascript("if(typeof window.ensureWebSocketConnected === 'function'){ window.ensureWebSocketConnected(false); }", null);

                // During a call the call screen is brought back. Otherwise contacts are refreshed,
                // and 600 ms later the wizard is shown again when the page is loaded and no call
                // is pending, which covers returning from Settings with permissions still missing.
                if (isCallActive) {
                    ensureCallScreenVisibleInWeb();
                } else {
                    webView.evaluateJavascript("if(typeof window.refreshContacts === 'function'){ window.refreshContacts(); }", null);
                    // Tampilkan kembali wizard izin khusus saat kembali dari Pengaturan,
                    // kalau masih ada yang belum diizinkan.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isFinishing() && !isCallActive && pendingAnswerCallerId == null && !IncomingCallActivity.isShowing() && isPageLoaded) {
                            DevicePermissionHelper.showPermissionWizardIfNeeded(MainActivity.this);
                        }
                    }, 600);
                }
                
                CookieManager.getInstance().flush();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Volatile like the other flags, though it is written and read only from lifecycle callbacks
     * and the UI-thread runnable.
     */
    private volatile boolean isResumed = false;

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        try {
            // During a call the WebView's JavaScript timers are kept running while the activity is
            // paused, so call logic in the page keeps ticking. Cookies are flushed on every pause.
            if (isCallActive) {
                if (webView != null) {
                    webView.resumeTimers();
                }
            }
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Sends the legacy back path to the same handler as the dispatcher callback, so both give
        // the same result.
        handleAppBackPress();
    }

    private void handleAppBackPress() {
        // During a call the task moves to the back rather than finishing, which keeps the page and
        // its call alive.
        if (isCallActive) {
            moveTaskToBack(true);
            return;
        }

        if (webView != null && isPageLoaded) {
            // Check if any modal, chat or nav menu overlay is active in the DOM
            String check = "(function() {" +
                    "  try {" +
                    "    if (typeof window.handleAndroidBackPress === 'function') {" +
                    "      return window.handleAndroidBackPress();" +
                    "    }" +
                    "    if (window.Swal && typeof window.Swal.isVisible === 'function' && window.Swal.isVisible()) {" +
                    "      window.Swal.close(); return 'HANDLED';" +
                    "    }" +
                    "    var camModal = document.getElementById('live-camera-modal');" +
                    "    if (camModal && !camModal.classList.contains('hidden')) {" +
                    "      if (typeof closeLiveCamera === 'function') closeLiveCamera(); else camModal.classList.add('hidden');" +
                    "      return 'HANDLED';" +
                    "    }" +
                    "    var cropModal = document.getElementById('crop-modal');" +
                    "    if (cropModal && !cropModal.classList.contains('hidden')) {" +
                    "      var cancelBtn = document.getElementById('btn-crop-cancel');" +
                    "      if (cancelBtn) cancelBtn.click(); else cropModal.classList.add('hidden');" +
                    "      return 'HANDLED';" +
                    "    }" +
                    "    var addModal = document.getElementById('add-contact-modal');" +
                    "    if (addModal && !addModal.classList.contains('hidden')) {" +
                    "      addModal.classList.add('hidden'); return 'HANDLED';" +
                    "    }" +
                    "    var editModal = document.getElementById('edit-profile-modal');" +
                    "    if (editModal && !editModal.classList.contains('hidden')) {" +
                    "      editModal.classList.add('hidden'); return 'HANDLED';" +
                    "    }" +
                    "    var settingsMenu = document.getElementById('settings-menu');" +
                    "    if (settingsMenu && !settingsMenu.classList.contains('hidden')) {" +
                    "      settingsMenu.classList.add('hidden'); return 'HANDLED';" +
                    "    }" +
                    "    var chatScreen = document.getElementById('chat-screen');" +
                    "    if (chatScreen && !chatScreen.classList.contains('hidden')) {" +
                    "      var selectHeader = document.getElementById('chat-header-select');" +
                    "      if (selectHeader && !selectHeader.classList.contains('hidden') && typeof cancelChatSelection === 'function') {" +
                    "        cancelChatSelection(); return 'HANDLED';" +
                    "      }" +
                    "      if (typeof closeChat === 'function') { closeChat(); }" +
                    "      else {" +
                    "        chatScreen.classList.add('hidden');" +
                    "        var mainScreen = document.getElementById('main-screen');" +
                    "        if (mainScreen) mainScreen.classList.remove('hidden');" +
                    "      }" +
                    "      return 'HANDLED';" +
                    "    }" +
                    "    var searchBar = document.getElementById('search-bar');" +
                    "    if (searchBar && !searchBar.classList.contains('hidden')) {" +
                    "      searchBar.classList.add('hidden');" +
                    "      var searchInput = document.getElementById('contact-search');" +
                    "      if (searchInput) { searchInput.value = ''; if (typeof filterContacts === 'function') filterContacts(); }" +
                    "      return 'HANDLED';" +
                    "    }" +
                    "    var regForm = document.getElementById('register-form');" +
                    "    var authScreen = document.getElementById('auth-screen');" +
                    
                    "    if (authScreen && !authScreen.classList.contains('hidden') && regForm && !regForm.classList.contains('hidden')) {" +
                    "      var linkLogin = document.getElementById('link-to-login');" +
                    "      if (linkLogin) linkLogin.click();" +
                    "      return 'HANDLED';" +
                    "    }" +
                    "  } catch(e) {}" +
                    "  return 'EXIT';" +
                    "})();";

            webView.evaluateJavascript(check, result -> {
                // evaluateJavascript hands back the result JSON-encoded, with the quotes included,
                // so contains is used instead of equals. Any result without HANDLED, including one
                // returned from handleAndroidBackPress, sends the task to the back. The activity
                // is never finished from here.
                if (result != null && result.contains("HANDLED")) {
                    return;
                }
                moveTaskToBack(true);
            });
        } else {
            moveTaskToBack(true);
        }
    }

    private void handleIncomingCallReceivedFromWeb(String callerName, String callerId, String callerPhoto, boolean isVideo) {
        runOnUiThread(() -> {
            try {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
                android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(android.content.Context.KEYGUARD_SERVICE);
                
                // Screen state is read before the wake lock below turns the screen on. Otherwise
                // isScreenOn would always read true.
                boolean isScreenOn = (pm != null && pm.isInteractive());
                boolean isLocked = (km != null && km.isKeyguardLocked());

                android.os.PowerManager.WakeLock wl = null;
                if (pm != null) {
                    // Wakes the display and keeps it bright for at most 30 * 1000 ms, which is 30
                    // s. The timeout releases the lock on its own.
                    wl = pm.newWakeLock(
                            android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            android.os.PowerManager.ON_AFTER_RELEASE,
                            "voicecall:incoming_offer_wake");
                    wl.acquire(30 * 1000L);
                }

                applyLockscreenFlags(true);

                // With the screen on, the device unlocked and this activity in front, only the
                // native ringtone plays, unless the full incoming screen is already up. In any
                // other state, local ringing stops and IncomingCallActivity is launched.
                if (isScreenOn && !isLocked && isResumed) {
                    // Screen on, unlocked and app in the foreground: just play the native ringtone.
                    if (!IncomingCallActivity.isShowing()) {
                        startNativeRingtoneInternal();
                    }
                } else {
                    // Otherwise show the native incoming call screen.
                    stopNativeRingtoneInternal();
                    if (!IncomingCallActivity.isShowing()) {
                        // Marked as showing before startActivity, so offers repeated before that
                        // activity starts do not launch it twice.
                        IncomingCallActivity.setShowing(true);
                        Intent intent = new Intent(this, IncomingCallActivity.class);
                        intent.putExtra("caller_name", callerName);
                        intent.putExtra("caller_id", callerId);
                        intent.putExtra("call_type", isVideo ? "video" : "voice");
                        intent.putExtra("caller_foto", callerPhoto);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "handleIncomingCallReceivedFromWeb error: " + e.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // TTS is stopped and its engine connection shut down.
        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
                textToSpeech.shutdown();
            } catch (Exception ignored) {}
        }
        // Cleared only when it still points at this activity, so a newer instance created before
        // this one is destroyed keeps its reference.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    private void applyAudioRoute(boolean toSpeaker) {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) return;
            // Recorded right after the AudioManager check, so isSpeakerphoneOn reports the
            // requested route even if a later step throws.
            speakerRouteOn = toSpeaker;
            
            // Switch to communication mode for the VoIP call audio
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            
            // From API 31 the first available communication device of the wanted type is selected.
            // When none is found, or on older versions, the older speakerphone switch is used
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int targetType = toSpeaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo found = null;
                for (AudioDeviceInfo dev : audioManager.getAvailableCommunicationDevices()) {
                    if (dev.getType() == targetType) { found = dev; break; }
                }
                if (found != null) {
                    audioManager.setCommunicationDevice(found);
                } else {
                    audioManager.setSpeakerphoneOn(toSpeaker);
                }
            } else {
                audioManager.setSpeakerphoneOn(toSpeaker);
            }
            
            // Adjust voice call volume
            try {
                // The speaker gets 80% of the voice-call maximum with a floor of 1, and the
                // earpiece gets the full maximum. A maximum of 5 gives round(4.0) = 4 on speaker
                // and 5 on earpiece.
                int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                if (toSpeaker) {
                    // For speakerphone mode, reduce volume to 80% of max
                    int targetVol = (int) Math.round(maxVol * 0.8);
                    if (targetVol < 1) targetVol = 1;
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, targetVol, 0);
                } else {
                    if (maxVol < 1) maxVol = 1;
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0);
                }
            } catch (Exception ignored) {}
            Log.d(TAG, "Audio route -> " + (toSpeaker ? "SPEAKER" : "EARPIECE"));
        } catch (Exception e) {
            Log.w(TAG, "applyAudioRoute error: " + e.getMessage());
        }
    }

    private void resetAudioRoute() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) return;
            // Undoes applyAudioRoute: it clears the chosen device, turns the speaker off, returns
            // to normal mode and gives the volume keys back to their default stream.
            // speakerRouteOn goes back to its starting value of true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            speakerRouteOn = true;
        } catch (Exception e) {
            Log.w(TAG, "resetAudioRoute error: " + e.getMessage());
        }
    }

    /**
     * An inner class, so its methods read and change the activity's fields directly. Its methods
     * run on WebView's background thread, which is why view and window work is posted with
     * runOnUiThread.
     */
    public class WebAppInterface {
        private final Context context;

        public WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void hideSplash() {
            hideNativeSplashScreen();
        }

        @JavascriptInterface
        public void setNumericKeyboard(boolean isNumeric) {
            // Called by the focus and blur listeners injected in onPageFinished. It only has an
            // effect on the custom WebView subclass.
            if (webView instanceof VoiceCallWebView) {
                ((VoiceCallWebView) webView).setForceNumericKeyboard(isNumeric);
            }
        }

        @JavascriptInterface
        public boolean isNativeIncomingScreenActive() {
            // Lets the page see whether the native full-screen incoming UI is currently up.
            return IncomingCallActivity.isShowing();
        }

        @JavascriptInterface
        public void onIncomingCallReceived(String callerName, String callerId, String callerPhoto, boolean isVideo) {
            // Called by the page when a call offer arrives; the ring-or-screen decision happens on
            // the UI thread.
            handleIncomingCallReceivedFromWeb(callerName, callerId, callerPhoto, isVideo);
        }

        @JavascriptInterface
        public String getPendingNativeAnswerCaller() {
            // A one-time read that returns the parked caller id, or "" when there is none, and
            // clears the id and name. This way an answer is delivered once, whether the page pulls
            // it here or onPageFinished pushes it.
            synchronized (MainActivity.this) {
                String caller = pendingAnswerCallerId != null ? pendingAnswerCallerId : "";
                pendingAnswerCallerId = null;
                pendingAnswerCallerName = null;
                return caller;
            }
        }

        @JavascriptInterface
        public void startNativeRingtone() {
            startNativeRingtoneInternal();
        }

        @JavascriptInterface
        public void stopNativeRingtone() {
            stopNativeRingtoneInternal();
        }

        @JavascriptInterface
        public void setCallActive(boolean active) {
            // Changes only the active flag and keeps the current caller name and number.
            setCallActiveWithInfo(active, activeCallerName, activeCallerNumber);
        }

        @JavascriptInterface
        public void setSpeakerphone(boolean toSpeaker) {
            // Audio routing is posted to the UI thread, so it runs in order with other UI-side
            // audio changes.
            runOnUiThread(() -> applyAudioRoute(toSpeaker));
        }

        @JavascriptInterface
        public boolean isSpeakerphoneOn() {
            // Reports the last requested route, not the device's actual state.
            return speakerRouteOn;
        }

        @JavascriptInterface
        public void setCallActiveWithInfo(boolean active, String callerName, String callerNumber) {
            // Runs in a fixed order. It updates the flag and camera keep-alive, and on end stops
            // ringing and resets audio. It then updates the caller name (trimmed, only if not
            // blank) and number (trimmed, empty allowed), applies window flags and starts or stops
            // the service. A name of " A " is stored as "A".
            Log.d(TAG, "AndroidBridge.setCallActiveWithInfo: active=" + active + ", name=" + callerName);
            isCallActive = active;
            runOnUiThread(() -> {
                if (webView instanceof VoiceCallWebView) {
                    ((VoiceCallWebView) webView).setKeepCameraAliveInBackground(active);
                }
            });
            if (!active) {
                stopNativeRingtoneInternal();
                runOnUiThread(() -> resetAudioRoute());
            }
            if (callerName != null && !callerName.trim().isEmpty()) {
                activeCallerName = callerName.trim();
            }
            if (callerNumber != null) {
                activeCallerNumber = callerNumber.trim();
            }
            // On end the caller fields go back to their defaults after the update above, so values
            // passed with active=false are discarded.
            if (!active) {
                activeCallerName = "Panggilan Suara / Video";
                activeCallerNumber = "";
            }
            applyLockscreenFlags(active);
            startOrUpdateCallService(active, activeCallerName, activeCallerNumber);
        }

        @JavascriptInterface
        public String getFcmToken() {
            // Returns "" when no token has been stored or the read fails, never null.
            try {
                android.content.SharedPreferences prefs = context.getSharedPreferences("voicecall_prefs", Context.MODE_PRIVATE);
                return prefs.getString("fcm_token", "");
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public String getAppVersion() {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return pInfo.versionName;
            } catch (Exception e) {
                // Falls back to the build-time version name when the package lookup throws.
                return BuildConfig.VERSION_NAME;
            }
        }

        @JavascriptInterface
        public void syncAuthToken(String token) {
            try {
                // Null or empty tokens are ignored. A token is stored as a user_session cookie for
                // the app host with a 30-day Max-Age, then flushed so it survives a process
                // restart.
                if (token != null && !token.isEmpty()) {
                    CookieManager cm = CookieManager.getInstance();
                    cm.setCookie("https://app.example", "user_session=" + token + "; path=/; domain=app.example; Max-Age=2592000");
                    cm.flush();
                }
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void speakNative(String text, String lang) {
            // Every early exit still calls onNativeTtsDone, so a page waiting for speech to end is
            // not left hanging: TTS not ready, empty text, unsupported language or an exception.
            if (!isTtsReady || textToSpeech == null || text == null || text.trim().isEmpty()) {
                runOnUiThread(() -> {
                    if (webView != null) {
                        webView.evaluateJavascript(
                            "if (typeof window.onNativeTtsDone === 'function') window.onNativeTtsDone();",
                            null
                        );
                    }
                });
                return;
            }
            try {
                // lang is read as a BCP-47 tag such as "en-US". When it is missing, the Indonesian
                // locale is used.
                Locale loc = (lang != null && !lang.isEmpty()) ? Locale.forLanguageTag(lang) : new Locale("id", "ID");
                int res = textToSpeech.setLanguage(loc);
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.w(TAG, "Native TTS language not supported/missing: " + loc + ", calling onNativeTtsDone immediately");
                    runOnUiThread(() -> {
                        if (webView != null) {
                            webView.evaluateJavascript(
                                "if (typeof window.onNativeTtsDone === 'function') window.onNativeTtsDone();",
                                null
                            );
                        }
                    });
                    return;
                }
                String utteranceId = "tts_" + System.currentTimeMillis();
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
                // During a call, speech plays on the voice-call stream and follows the current
                // earpiece or speaker route; otherwise it uses the music stream. QUEUE_FLUSH drops
                // anything still being spoken, and the timestamp id is passed to the listener set
                // up in setupTts.
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, isCallActive ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
            } catch (Exception e) {
                Log.e(TAG, "speakNative error: " + e.getMessage());
                runOnUiThread(() -> {
                    if (webView != null) {
                        webView.evaluateJavascript(
                            "if (typeof window.onNativeTtsDone === 'function') window.onNativeTtsDone();",
                            null
                        );
                    }
                });
            }
        }

        @JavascriptInterface
        public void stopNativeTts() {
            // Stops any speech in progress; the call does nothing when the engine was never
            // created.
            if (textToSpeech != null) {
                try { textToSpeech.stop(); } catch (Exception ignored) {}
            }
        }

        @JavascriptInterface
        public void openPermissionSettings() {
            // Opens the wizard at once, without the call and page guards the automatic triggers
            // use.
            runOnUiThread(() -> DevicePermissionHelper.showPermissionWizardIfNeeded(MainActivity.this));
        }

        @JavascriptInterface
        public void downloadAndInstallApk(String urlStr) {
            Log.d(TAG, "downloadAndInstallApk requested: " + urlStr);

            // Reads the installer package on both API paths. On failure it stays null and the
            // download path below is taken.
            String installer = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    android.content.pm.InstallSourceInfo isi =
                            context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                    installer = isi.getInstallingPackageName();
                } else {
                    installer = context.getPackageManager()
                            .getInstallerPackageName(context.getPackageName());
                }
            } catch (Exception ignored) {}

            try {
                String PLAY_STORE = "com.android.vending";
                // Apps installed from the store package named by PLAY_STORE open their store
                // listing instead of downloading an APK; progress is reported as 100 with state
                // installing.
                if (PLAY_STORE.equals(installer)) {
                    notifyApkProgress(100, 100, "installing");
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName()));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(marketIntent);
                    return;
                }

                String targetUrl = (urlStr == null || urlStr.trim().isEmpty())
                        ? "https://app.example/static/MultisoftCall.apk"
                        : (urlStr.startsWith("/")
                                ? "https://app.example" + urlStr
                                : urlStr);

                String noCacheUrl = targetUrl.contains("?")
                        ? targetUrl
                        : targetUrl + "?t=" + System.currentTimeMillis();

                // The download runs on its own named thread, so the bridge call returns
                // immediately.
                new Thread(() -> downloadApkWithProgress(noCacheUrl), "ApkDownloader").start();

            } catch (Exception e) {
                Log.e(TAG, "downloadAndInstallApk error: " + e.getMessage(), e);
                notifyApkProgress(-1, 0, e.getMessage());
                runOnUiThread(() ->
                        Toast.makeText(context, "Gagal membuka pembaruan: " + e.getMessage(),
                                Toast.LENGTH_LONG).show());
            }
        }

        private void downloadApkWithProgress(String urlStr) {
            java.net.HttpURLConnection conn = null;
            try {
                // Prefers the app's external files directory and falls back to internal cache when
                // external storage is unavailable.
                File cacheDir = context.getExternalFilesDir(null);
                if (cacheDir == null) cacheDir = context.getCacheDir();
                final File destFile = new File(cacheDir, "MultisoftCall_update.apk");
                final File tmpFile = new File(cacheDir, "MultisoftCall_update.apk.part");

                // The download goes to a .part file that is only renamed after the size checks.
                // Any leftover from an earlier attempt is deleted so it is never mixed with the
                // new bytes.
                if (tmpFile.exists()) tmpFile.delete();
                notifyApkProgress(0, 0, "downloading");

                java.net.URL url = new java.net.URL(urlStr);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Only HTTP 200 is accepted; any other status becomes an error that is reported to
                // the page.
                if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
                    throw new Exception("Server merespon HTTP " + responseCode);
                }

                // This is -1 when the server sends no length, which switches progress to the
                // estimate below.
                long totalBytes = conn.getContentLengthLong();

                final int BUFFER_SIZE = 65536;
                final long fallbackEstimate = 6 * 1024 * 1024L;

                try (java.io.InputStream in = new java.io.BufferedInputStream(conn.getInputStream());
                     java.io.FileOutputStream out = new java.io.FileOutputStream(tmpFile)) {

                    byte[] buf = new byte[BUFFER_SIZE];
                    long downloaded = 0;
                    int n;
                    int lastPct = -1;
                    long lastNotifyTs = 0;

                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        downloaded += n;
                        long estimatedTotal = (totalBytes > 0) ? totalBytes : fallbackEstimate;
                        // With a known length, progress is capped at 99, so 100 is only reported
                        // after verification. For example, 10,000,000 of 20,000,000 bytes is 50.
                        // Without a length, a 6 MiB estimate is used and capped at 95: 3 MiB gives
                        // 50, and 8 MiB gives 133, which is capped to 95.
                        int pct = (int) Math.min(totalBytes > 0 ? 99 : 95, (downloaded * 100L) / estimatedTotal);
                        long now = System.currentTimeMillis();
                        // The page is notified only when the percentage changes and more than 120
                        // ms have passed since the last notice, so at most about eight updates per
                        // second.
                        if (pct != lastPct && (now - lastNotifyTs) > 120) {
                            lastPct = pct;
                            lastNotifyTs = now;
                            notifyApkProgress(pct, totalBytes > 0 ? totalBytes : 0, "downloading");
                        }
                    }
                    out.flush();

                    // Rejects a body shorter or longer than the declared length, and any file
                    // under 100 KiB, before it replaces the previous APK.
                    if (totalBytes > 0 && downloaded != totalBytes) {
                        throw new Exception("Unduhan tidak lengkap (" + downloaded + "/" + totalBytes + " byte). Coba lagi.");
                    }
                    if (downloaded < 100 * 1024) {
                        throw new Exception("File APK tidak valid (terlalu kecil).");
                    }
                }

                if (destFile.exists()) destFile.delete();
                // The old APK is removed first. A failed rename is reported as an error, and
                // pendingApkFile is left unset.
                if (!tmpFile.renameTo(destFile)) {
                    throw new Exception("Gagal menyimpan file APK.");
                }

                // The file must name this package and carry the same signing certificates as the
                // installed app. A mismatched file is deleted before the error is raised.
                if (!isApkSignedLikeThisApp(destFile)) {
                    destFile.delete();
                    throw new Exception("File APK tidak valid (paket atau tanda tangan tidak cocok).");
                }

                pendingApkFile = destFile;

                notifyApkProgress(100, destFile.length(), "downloaded");
                // The installer needs an activity context and startActivity, so it is launched on
                // the UI thread.
                runOnUiThread(this::launchApkInstaller);

            } catch (Exception e) {
                Log.e(TAG, "downloadApkWithProgress error: " + e.getMessage(), e);
                notifyApkProgress(-1, 0, "Gagal mengunduh APK: " + e.getMessage());
            } finally {
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        }

        @SuppressWarnings("deprecation")
        private boolean isApkSignedLikeThisApp(File apk) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || installed == null
                        || !context.getPackageName().equals(archive.packageName)
                        || archive.signatures == null || archive.signatures.length == 0
                        || installed.signatures == null || installed.signatures.length == 0) {
                    return false;
                }
                return new java.util.HashSet<>(java.util.Arrays.asList(archive.signatures))
                        .equals(new java.util.HashSet<>(java.util.Arrays.asList(installed.signatures)));
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void retryInstallApk() {
            // Called by the page and by onResume after the install permission appears; it reuses
            // the file already verified.
            runOnUiThread(this::launchApkInstaller);
        }

        private void launchApkInstaller() {
            try {
                // Needs a verified file that still exists. If there is none, the page is asked to
                // download again.
                if (pendingApkFile == null || !pendingApkFile.exists()) {
                    notifyApkProgress(-1, 0, "File APK tidak ditemukan, silakan unduh ulang.");
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PackageManager pm = context.getPackageManager();
                    // From API 26 the app needs per-app permission to install packages. Without
                    // it, the page gets need_permission, the awaiting flag is set and this app's
                    // settings page opens; onResume retries.
                    if (!pm.canRequestPackageInstalls()) {
                        notifyApkProgress(100, 0, "need_permission");

                        awaitingInstallPermission = true;

                        Intent permIntent = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.getPackageName()));
                        permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(permIntent);
                        return;
                    }
                }
                awaitingInstallPermission = false;

                // The authority is the package name plus ".provider". It must match the provider
                // declared for this app, otherwise getUriForFile throws and the failure is
                // reported.
                Uri apkUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        pendingApkFile);

                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The read grant lets the package installer open the content URI without storage
                // permission.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                notifyApkProgress(100, 0, "installing");
                context.startActivity(installIntent);

            } catch (Exception e) {
                Log.e(TAG, "launchApkInstaller error: " + e.getMessage(), e);
                notifyApkProgress(-1, 0, "Gagal membuka installer: " + e.getMessage());
            }
        }

        private void notifyApkProgress(int percent, long bytes, String state) {
            runOnUiThread(() -> {
                if (webView != null) {
                    // A percent of -1 marks failure, and the state then carries the error text.
                    // Other states are downloading, downloaded, need_permission and installing.
                    // Single quotes are removed from the state, and bytes is 0 when unknown.
                    String safeState = (state != null) ? state.replace("'", "") : "";
                    String js = "if(typeof window.onApkDownloadProgress==='function')" +
                            "{window.onApkDownloadProgress(" + percent + "," + bytes + ",'" + safeState + "');}";
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }
}
