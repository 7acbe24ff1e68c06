package com.melnonix.voicecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-screen incoming call screen, shown over the lock screen. The incoming-call notification
 * channel is silent, so this screen is what rings and vibrates while it shows.
 */
public class IncomingCallActivity extends AppCompatActivity {

    private static final String TAG = "IncomingCallActivity";
    private static final String ACTION_CALL_CANCELLED = "com.melnonix.voicecall.CALL_CANCELLED";

    // True while the screen exists; callers set it before starting the screen to drop duplicates.
    private static volatile boolean sShowing = false;

    private String callerId;
    private String callerName;
    private String callType;
    private Ringtone ringtone;
    private Vibrator vibrator;

    // Panggilan dibatalkan, dijawab atau ditolak di tempat lain: tutup layar ini
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRinging();
            finish();
        }
    };

    public static boolean isShowing() {
        return sShowing;
    }

    public static void setShowing(boolean showing) {
        sShowing = showing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowing(true);
        setContentView(R.layout.activity_incoming_call);

        Intent intent = getIntent();
        callerId = intent.getStringExtra("caller_id");
        callerName = intent.getStringExtra("caller_name");
        callType = intent.getStringExtra("call_type");
        if (callerId == null) callerId = "";
        if (callerName == null || callerName.trim().isEmpty()) callerName = callerId;
        if (callType == null) callType = "voice";

        ((TextView) findViewById(R.id.callerName)).setText(callerName);
        ((TextView) findViewById(R.id.callType)).setText("video".equalsIgnoreCase(callType)
                ? "📹 Panggilan Video Masuk"
                : "📞 Panggilan Suara Masuk");

        // Foto yang sudah di-cache oleh VoiceCallFirebaseService
        File avatar = new File(getCacheDir(), "caller_avatar_" + VoiceCallFirebaseService.cleanDigits(callerId) + ".png");
        Bitmap photo = avatar.exists() ? BitmapFactory.decodeFile(avatar.getAbsolutePath()) : null;
        if (photo != null) {
            ((ImageView) findViewById(R.id.callerPhoto)).setImageBitmap(toCircularBitmap(photo));
        }

        findViewById(R.id.btnAnswer).setOnClickListener(v -> answerCall());
        findViewById(R.id.btnDecline).setOnClickListener(v -> declineCall());

        IntentFilter filter = new IntentFilter(ACTION_CALL_CANCELLED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, filter);
        }

        // Hentikan ringtone in-app, layar ini yang berdering
        MainActivity main = MainActivity.getInstance();
        if (main != null) main.stopNativeRingtone();
        startRinging();
        sendRingingToServerAsync(callerId);
    }

    private void answerCall() {
        stopRinging();
        startActivity(VoiceCallFirebaseService.buildAnswerIntent(this, callerId, callerName, callType));
        finish();
    }

    private void declineCall() {
        stopRinging();
        // CallForegroundService does the rest: notification, wake locks, broadcast, server, page
        Intent declineIntent = new Intent(this, CallForegroundService.class);
        declineIntent.setAction(CallForegroundService.ACTION_DECLINE_INCOMING);
        declineIntent.putExtra("caller_id", callerId);
        declineIntent.putExtra("call_type", callType);
        startService(declineIntent);
        finish();
    }

    private void startRinging() {
        try {
            ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }
        } catch (Exception e) {
            Log.w(TAG, "startRinging error: " + e.getMessage());
        }
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 1000, 1000}, 0));
            }
        } catch (Exception e) {
            Log.w(TAG, "vibrate error: " + e.getMessage());
        }
    }

    private void stopRinging() {
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        } catch (Exception ignored) {}
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        try {
            unregisterReceiver(cancelReceiver);
        } catch (Exception ignored) {}
        setShowing(false);
        super.onDestroy();
    }

    // ── Server ────────────────────────────────────────────────────────────────
    public static void sendRingingToServerAsync(String callerId) {
        postToServerAsync("/api/call/ringing", callerId, null);
    }

    public static void sendDeclineToServerAsync(String callerId, String callType) {
        postToServerAsync("/api/call/decline", callerId, callType);
    }

    public static void sendEndCallToServerAsync(String callerId) {
        postToServerAsync("/api/call/end", callerId, null);
    }

    // A null callType leaves "call_type" out of the body (JSONObject.put drops null values).
    private static void postToServerAsync(String path, String callerId, String callType) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                byte[] body = new JSONObject()
                        .put("caller_id", callerId)
                        .put("call_type", callType)
                        .toString().getBytes("UTF-8");
                conn = (HttpURLConnection) new URL(VoiceCallFirebaseService.BASE_SERVER_URL + path).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                Log.d(TAG, "POST " + path + " -> HTTP " + conn.getResponseCode());
            } catch (Exception e) {
                Log.w(TAG, "POST " + path + " failed: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "CallServerPost").start();
    }

    /** The bitmap cropped to its centred square and masked to a circle. */
    public static Bitmap toCircularBitmap(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, paint);
        return out;
    }
}
