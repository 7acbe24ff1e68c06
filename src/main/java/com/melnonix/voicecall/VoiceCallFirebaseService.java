package com.melnonix.voicecall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Receives data-only FCM messages and routes them by their "type" field. It keeps the last
 * incoming call in static fields so later cancel and chat messages can decide whether to show a
 * missed-call notification.
 */
public class VoiceCallFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "VoiceCallFCM";
    /**
     * An existing channel keeps the sound and vibration it was created with on Android O and
     * later, so changing those settings needs a new channel ID.
     */
    private static final String CHANNEL_CALLS      = "voicecall_incoming_calls_v8_silent";
    private static final String CHANNEL_MESSAGES   = "voicecall_chat_messages_v6";
    private static final String CHANNEL_MISSED_CALLS = "voicecall_missed_calls_v2";
    static final String BASE_SERVER_URL            = System.getProperty("voicecall.server", "https://voicecall.server.example");
    public  static final int    NOTIF_CALL_ID      = 1001;

    // ── State panggilan terakhir ──────────────────────────────────────────────
    /**
     * These fields are written one by one without a lock, so a reader can see them from two
     * different calls. A time of 0 means no call yet, which puts every check outside the 90 s
     * window.
     */
    private static volatile String  sLastCallerId     = "";
    private static volatile String  sLastCallerName   = "";
    private static volatile String  sLastCallerFoto   = "";
    private static volatile String  sLastCallType     = "voice";
    private static volatile long    sLastCallTimeMs   = 0L;
    private static volatile boolean sLastCallAnswered = false;

    // ── Wake Lock ─────────────────────────────────────────────────────────────
    /**
     * Both locks are read and written only inside the synchronized static methods below.
     */
    private static PowerManager.WakeLock sCpuWakeLock = null;
    private static PowerManager.WakeLock sScreenWakeLock = null;

    // ── Anti-spam missed call — throttle 4 detik ─────────────────────────────
    // Notif missed call hanya muncul sekali setiap 4 detik
    private static volatile long sLastMissedNotifTimeMs = 0L;

    // Tandai panggilan terakhir sudah dijawab agar tidak dianggap tak terjawab.
    public static void markCallAnswered() {
        // Read by the cancel and chat handlers to suppress the missed-call notice. The next
        // incoming_call resets it to false.
        sLastCallAnswered = true;
    }

    // ── Token ─────────────────────────────────────────────────────────────────
    @Override
    public void onNewToken(String token) {
        // The token is stored first, then passed to the web layer. Any failure is only logged, so
        // a token refresh never crashes the service.
        super.onNewToken(token);
        Log.d(TAG, "Refreshed FCM Token");
        try {
            SharedPreferences prefs = getSharedPreferences("voicecall_prefs", MODE_PRIVATE);
            prefs.edit().putString("fcm_token", token).apply();
            MainActivity.deliverFcmTokenToWeb(token);
        } catch (Exception e) {
            Log.e(TAG, "onNewToken error: " + e.getMessage());
        }
    }

    // ── Message Handler ───────────────────────────────────────────────────────
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        try {
            // Data-only — baca dari message.getData()
            Map<String, String> data = message.getData();
            // Messages with only a notification payload carry no data here and are dropped.
            if (data == null || data.isEmpty()) return;

            // Unknown or missing types fall through every branch and are ignored.
            String type = data.get("type");
            Log.d(TAG, "FCM Message received type: " + type);

            if ("incoming_call".equals(type)) {
                handleIncomingCall(data);
            } else if ("call_cancelled".equals(type)) {
                handleCallCancelled(data);
            } else if ("chat_msg".equals(type)) {
                handleChatMessage(data);
            }
        } catch (Exception e) {
            // Catch-all, so one malformed message never takes down the messaging service.
            Log.e(TAG, "onMessageReceived error: " + e.getMessage(), e);
        }
    }

    // Intent jawab ke MainActivity, dipakai tombol Jawab di notifikasi dan IncomingCallActivity
    static Intent buildAnswerIntent(Context context, String callerId, String callerName, String callType) {
        Intent answerIntent = new Intent(context, MainActivity.class);
        answerIntent.setAction("com.melnonix.voicecall.ACTION_ANSWER_CALL");
        answerIntent.putExtra("caller_id",   callerId);
        answerIntent.putExtra("caller_name", callerName);
        answerIntent.putExtra("is_video",    "video".equalsIgnoreCase(callType));
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return answerIntent;
    }

    // ── Wake Lock ─────────────────────────────────────────────────────────────
    public static synchronized void acquireCallWakeLocks(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;

            // The locks are not reference counted, so one release frees each lock however often it
            // was acquired.
            if (sCpuWakeLock == null) {
                sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicecall:fcm_cpu_wake");
                sCpuWakeLock.setReferenceCounted(false);
            }
            // If the lock is already held, its 45 s timeout is not restarted. A second call keeps
            // the first call's expiry.
            if (!sCpuWakeLock.isHeld()) {
                sCpuWakeLock.acquire(45000L);
            }

            if (sScreenWakeLock == null) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on. ON_AFTER_RELEASE keeps it on briefly
                // after release.
                int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                sScreenWakeLock = pm.newWakeLock(flags, "voicecall:fcm_screen_wake");
                sScreenWakeLock.setReferenceCounted(false);
            }
            if (!sScreenWakeLock.isHeld()) {
                sScreenWakeLock.acquire(45000L);
            }
        } catch (Exception e) {
            Log.e(TAG, "acquireCallWakeLocks error: " + e.getMessage());
        }
    }

    /**
     * Releases the screen lock before the CPU lock. Each is in its own try, so a failure on one
     * still lets the other release.
     */
    public static synchronized void releaseCallWakeLock() {
        // Lepaskan Screen WakeLock lalu CPU WakeLock
        try {
            PowerManager.WakeLock sw = sScreenWakeLock;
            if (sw != null && sw.isHeld()) {
                sw.release();
            }
        } catch (Exception ignored) {}

        try {
            PowerManager.WakeLock cpu = sCpuWakeLock;
            if (cpu != null && cpu.isHeld()) {
                cpu.release();
            }
        } catch (Exception ignored) {}
    }

    // ── Handler: Incoming Call ────────────────────────────────────────────────
    private void handleIncomingCall(Map<String, String> data) {
        // Guard: jika IncomingCallActivity sudah tampil, abaikan duplikat FCM.
        if (IncomingCallActivity.isShowing()) {
            Log.d(TAG, "IncomingCallActivity already showing, ignoring duplicate FCM incoming_call");
            return;
        }

        // Missing fields get defaults. A blank name falls back to the caller ID, and a missing
        // type counts as voice.
        String callerId   = data.get("caller_id");
        String callerName = data.get("caller_name");
        String callType   = data.get("call_type");
        String callerFoto = data.get("caller_foto");

        if (callerId   == null) callerId   = "";
        if (callerName == null || callerName.trim().isEmpty()) callerName = callerId;
        if (callType   == null) callType   = "voice";
        if (callerFoto == null) callerFoto = "";

        // ── Simpan state panggilan ────────────────────────────────────────
        // State is saved before anything slow runs. The timestamp starts the 90 s window used by
        // the cancel and chat handlers.
        sLastCallerId     = callerId;
        sLastCallerName   = callerName;
        sLastCallType     = callType;
        sLastCallerFoto   = callerFoto;
        sLastCallTimeMs   = System.currentTimeMillis();
        sLastCallAnswered = false;

        // ── Wake Lock ─────────────────────────────────────────────────────
        acquireCallWakeLocks(this);

        // ── Notification Channel ──────────────────────────────────────────
        createCallNotificationChannel();

        // ── Intents ───────────────────────────────────────────────────────
        // By this point the wake locks are held and the call channel exists. The avatar fetch
        // below can block for seconds on the network, and the 45 s lock covers that wait.
        Intent activityIntent = new Intent(this, IncomingCallActivity.class);
        activityIntent.putExtra("caller_id",   callerId);
        activityIntent.putExtra("caller_name", callerName);
        activityIntent.putExtra("call_type",   callType);
        activityIntent.putExtra("caller_foto", callerFoto);
        activityIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // FLAG_IMMUTABLE satisfies the Android 12+ mutability rule. The request codes 2001, 2002
        // and 2003 are fixed, so FLAG_UPDATE_CURRENT makes each new call overwrite the extras of
        // the previous one.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent fullScreenPI = PendingIntent.getActivity(
                this, 2001, activityIntent, pendingFlags);

        Intent answerIntent = buildAnswerIntent(this, callerId, callerName, callType);
        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                this, 2002, answerIntent, pendingFlags);

        // ── Tombol Tolak — langsung ke CallForegroundService, tanpa buka app ──
        Intent declineIntent = new Intent(this, CallForegroundService.class);
        declineIntent.setAction("ACTION_DECLINE_INCOMING");
        declineIntent.putExtra("caller_id",  callerId);
        declineIntent.putExtra("call_type",  callType);
        PendingIntent declinePendingIntent = PendingIntent.getService(
                this, 2003, declineIntent, pendingFlags);

        // ── Avatar ────────────────────────────────────────────────────────
        Bitmap largeIcon = fetchCircularAvatarSync(callerId, callerFoto);

        // ── Notification ──────────────────────────────────────────────────
        String bodyText = "video".equalsIgnoreCase(callType)
                ? "📹 Panggilan Video Masuk"
                : "📞 Panggilan Suara Masuk";

        // The notification itself never makes sound or vibrates, matching the silent channel. The
        // same PendingIntent serves as both the tap action and the full-screen intent.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_CALLS)
                        .setSmallIcon(R.drawable.ic_call_answer)
                        .setColor(Color.parseColor("#00A884"))
                        .setSubText("MultisoftCall")
                        .setContentTitle(callerName)
                        .setContentText(bodyText)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setSilent(true)
                        .setSound(null)
                        .setVibrate(null)
                        .setContentIntent(fullScreenPI)
                        .setFullScreenIntent(fullScreenPI, true)
                        .addAction(R.drawable.ic_call_decline, "Tolak", declinePendingIntent)
                        .addAction(R.drawable.ic_call_answer, "Terima", answerPendingIntent);

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIF_CALL_ID, builder.build());
        }

        // ── DIRECT LAUNCH ──────────────────────────────────────────────────
        // Jika ada overlay permission, startActivity langsung.
        if (DevicePermissionHelper.canDrawOverlays(this)) {
            // With overlay permission the activity is opened directly. The ringing report is sent
            // from here only when this direct start is skipped or throws.
            try {
                startActivity(activityIntent);
            } catch (Exception e) {
                Log.w(TAG, "Direct startActivity deferred to FullScreenIntent: " + e.getMessage());
                // Fallback tetap: fullScreenIntent di notifikasi
                IncomingCallActivity.sendRingingToServerAsync(callerId);
            }
        } else {
            // Tanpa izin overlay: andalkan fullScreenIntent di notifikasi
            IncomingCallActivity.sendRingingToServerAsync(callerId);
        }
    }

    // ── Handler: Call Cancelled ───────────────────────────────────────────────
    private void handleCallCancelled(Map<String, String> data) {
        // Order: free the wake locks, remove the call notification by its shared ID, then
        // broadcast. setPackage limits delivery to this app's receivers.
        releaseCallWakeLock();

        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_CALL_ID);
        } catch (Exception ignored) {}

        try {
            Intent bcast = new Intent("com.melnonix.voicecall.CALL_CANCELLED");
            bcast.setPackage(getPackageName());
            sendBroadcast(bcast);
        } catch (Exception ignored) {}

        // Shows a missed call only if the call was not answered and started less than 90,000 ms
        // ago. The caller ID comes from the payload, or else from the stored call.
        if (!sLastCallAnswered && (System.currentTimeMillis() - sLastCallTimeMs) < 90_000L) {
            String cid = data.get("caller_id");
            if (cid == null || cid.isEmpty()) cid = sLastCallerId;
            String cname = !sLastCallerName.isEmpty() ? sLastCallerName : cid;
            showMissedCallNotification(cid, cname, sLastCallType, sLastCallerFoto);
        }
    }

    // ── Handler: Chat Message ─────────────────────────────────────────────────
    private void handleChatMessage(Map<String, String> data) {
        String senderId   = data.get("sender_id");
        String senderName = data.get("sender_name");
        String senderFoto = data.get("sender_foto");
        String msgType    = data.get("msg_type");
        String content    = data.get("content");

        if (senderId   == null) senderId   = "";
        if (senderName == null || senderName.trim().isEmpty()) senderName = senderId;
        if (senderFoto == null) senderFoto = "";
        if (msgType    == null) msgType    = "";
        if (content    == null) content    = "";

        String safeContent = content.trim();
        // Lower-cased copy for the keyword checks. The recent-caller test below compares digits
        // only, so "+62-812" and "62812" both reduce to "62812" and match.
        String safeContentLc = safeContent.toLowerCase();

        // Pesan dari penelpon terakhir dalam 90 detik setelah panggilan masuk
        boolean isRecentCallerChat = !sLastCallerId.isEmpty()
                && cleanDigits(senderId).equals(cleanDigits(sLastCallerId))
                && (System.currentTimeMillis() - sLastCallTimeMs) < 90_000L;

        // ── Kasus 1: pesan sistem/panggilan ───────────────────────────────
        // Dirender sebagai notif missed call kalau perlu, bukan notif chat.
        // [Lampiran] hanya dianggap pesan panggilan jika dari caller terakhir
        // yang belum dijawab.
        if ("call".equalsIgnoreCase(msgType)
                || "videocall".equalsIgnoreCase(msgType)
                || safeContentLc.contains("panggilan tak terjawab")
                || safeContentLc.contains("panggilan tidak terjawab")
                || safeContentLc.contains("panggilan ditolak")
                || safeContentLc.contains("panggilan suara")
                || safeContentLc.contains("panggilan video")
                || ("[lampiran]".equalsIgnoreCase(safeContent)
                        && isRecentCallerChat
                        && !sLastCallAnswered)) {

            // Kalau panggilan sudah terjawab, abaikan kecuali isinya
            // menyatakan tak terjawab.
            if (sLastCallAnswered && !safeContentLc.contains("tak terjawab")
                    && !safeContentLc.contains("tidak terjawab")) {
                // A call-related message is dropped here entirely; it never falls through to a
                // chat notification.
                return;
            }

            // Video if the message type or text says so. Otherwise the stored call type is used,
            // defaulting to voice.
            String missedCallType = "videocall".equalsIgnoreCase(msgType)
                    || safeContentLc.contains("video")
                    ? "video"
                    : (sLastCallType.isEmpty() ? "voice" : sLastCallType);

            // The 4 s throttle inside merges this with a missed-call notice already raised by
            // call_cancelled.
            showMissedCallNotification(
                    senderId,
                    senderName,
                    missedCallType,
                    senderFoto.isEmpty() ? sLastCallerFoto : senderFoto
            );
            return;
        }

        // ── Kasus 2: pesan chat biasa ─────────────────────────────────────
        // Untuk [Lampiran] atau isi kosong, gunakan label sesuai jenis pesan.
        String bodyText = safeContent;
        // The [Lampiran] check is case-insensitive. Empty or attachment-only text is replaced by a
        // label chosen from msg_type.
        if ("[Lampiran]".equalsIgnoreCase(bodyText) || bodyText.isEmpty()) {
            if ("image".equalsIgnoreCase(msgType)) {
                bodyText = "📷 Mengirim Foto";
            } else if ("video".equalsIgnoreCase(msgType)) {
                bodyText = "🎥 Mengirim Video";
            } else if ("audio".equalsIgnoreCase(msgType) || "voice".equalsIgnoreCase(msgType)) {
                bodyText = "🎤 Pesan Suara (Voice Note)";
            } else if ("file".equalsIgnoreCase(msgType)) {
                bodyText = "📄 Mengirim Dokumen";
            } else {
                bodyText = "📷 Mengirim Lampiran Media";
            }
        }

        createMessageNotificationChannel();

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The current time masked to 31 bits gives a non-negative request code, so each message
        // gets its own PendingIntent. Two messages in the same millisecond share one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, (int) (System.currentTimeMillis() & 0x7FFFFFFFL), openIntent, pendingFlags);

        Bitmap avatar = fetchCircularAvatarSync(senderId, senderFoto);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                        .setSmallIcon(R.drawable.ic_call_answer)
                        .setColor(Color.parseColor("#00A884"))
                        .setSubText("Pesan Baru")
                        .setContentTitle(senderName)
                        .setContentText(bodyText)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(bodyText)
                                .setBigContentTitle(senderName))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // IDs fall in 3000..7999. The abs is taken after the modulo, so the result stays in
            // range. Messages from the same sender replace each other, and different senders can
            // collide.
            int notifId = 3000 + Math.abs(cleanDigits(senderId).hashCode() % 5000);
            nm.notify(notifId, builder.build());
        }
    }

    // ── Missed Call Notification ──────────────────────────────────────────────
    // Dipanggil dari call_cancelled dan dari pesan sistem panggilan.
    // Throttle 4 detik mencegah duplikat jika ada beberapa trigger bersamaan.
    private void showMissedCallNotification(String callerId, String callerName,
                                             String callType, String callerFoto) {
        long now = System.currentTimeMillis();
        // The throttle is global, not per caller. A second caller's missed call within 4 s is
        // dropped.
        if (now - sLastMissedNotifTimeMs < 4000) return;   // throttle 4 detik
        sLastMissedNotifTimeMs = now;

        createMissedCallNotificationChannel();

        // Falls back from name to ID, then to the literal "Penelpon".
        String safeName = (callerName == null || callerName.trim().isEmpty())
                ? (callerId != null && !callerId.isEmpty() ? callerId : "Penelpon")
                : callerName;

        // Accepts both "video" and "videocall", because the chat path passes "video" and the
        // stored type comes from the payload.
        String missedStr = ("video".equalsIgnoreCase(callType) || "videocall".equalsIgnoreCase(callType))
                ? "📹 Panggilan video tak terjawab"
                : "📞 Panggilan suara tak terjawab";

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, (int) (now & 0x7FFFFFFFL), openIntent, pendingFlags);

        Bitmap avatar = fetchCircularAvatarSync(callerId, callerFoto);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_MISSED_CALLS)
                        .setSmallIcon(R.drawable.ic_call_decline)
                        .setColor(Color.parseColor("#EA0038"))
                        .setSubText("Panggilan Tak Terjawab")
                        .setContentTitle(safeName)
                        .setContentText(missedStr)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .addAction(R.drawable.ic_call_answer, "Buka Aplikasi", contentIntent);

        // Tapping the notification and the "Buka Aplikasi" action both use the same PendingIntent.
        if (avatar != null) builder.setLargeIcon(avatar);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // IDs fall in 2000..2899, apart from the chat range 3000..7999 and from NOTIF_CALL_ID
            // 1001. Repeat missed calls from one caller replace each other.
            int notifId = 2000 + Math.abs(cleanDigits(callerId).hashCode() % 900);
            nm.notify(notifId, builder.build());
        }
    }

    // ── Utilities ─────────────────────────────────────────────────────────────
    static String cleanDigits(String val) {
        // Removes every non-digit, e.g. "+62 812-34" becomes "6281234". Null becomes an empty
        // string.
        return val != null ? val.replaceAll("\\D", "") : "";
    }

    /**
     * Tries, in order: the cache file, a user-API lookup when no photo is given, the given photo
     * URL, then .jpg/.png/.jpeg under the static profile path. The first decodable result wins and
     * is cached. It returns a circular bitmap or null and never throws.
     */
    private Bitmap fetchCircularAvatarSync(String callerId, String callerFoto) {
        String digits = cleanDigits(callerId);
        if (!digits.isEmpty()) {
            try {
                File cacheFile = new File(getCacheDir(), "caller_avatar_" + digits + ".png");
                // Files of 100 bytes or less count as missing.
                if (cacheFile.exists() && cacheFile.length() > 100) {
                    Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    if (bitmap != null) return IncomingCallActivity.toCircularBitmap(bitmap);
                }
            } catch (Exception ignored) {}
        }

        try {
            String foto = callerFoto != null ? callerFoto.trim() : "";
            if (foto.isEmpty() && callerId != null && !callerId.isEmpty()) {
                HttpURLConnection baseConn = null;
                try {
                    // Encodes the raw caller ID, not its digits.
                    URL apiUrl = new URL(BASE_SERVER_URL + "/api/user/" + Uri.encode(callerId));
                    baseConn = (HttpURLConnection) apiUrl.openConnection();
                    baseConn.setConnectTimeout(2000);
                    baseConn.setReadTimeout(2000);
                    if (baseConn.getResponseCode() == 200) {
                        java.io.BufferedReader reader = new java.io.BufferedReader(
                                new java.io.InputStreamReader(baseConn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();
                        org.json.JSONObject obj = new org.json.JSONObject(sb.toString());
                        // A missing "foto" key yields an empty string, which leaves only the
                        // digit-based URLs.
                        foto = obj.optString("foto", "");
                    }
                } catch (Exception ignored) {
                } finally {
                    if (baseConn != null) baseConn.disconnect();
                }
            }

            java.util.List<String> targetUrls = new java.util.ArrayList<>();
            // Relative paths are resolved against BASE_SERVER_URL, with or without a leading
            // slash.
            if (!foto.isEmpty()) {
                if (foto.startsWith("http://") || foto.startsWith("https://")) {
                    targetUrls.add(foto);
                } else if (foto.startsWith("/")) {
                    targetUrls.add(BASE_SERVER_URL + foto);
                } else {
                    targetUrls.add(BASE_SERVER_URL + "/" + foto);
                }
            }
            if (!digits.isEmpty()) {
                targetUrls.add(BASE_SERVER_URL + "/static/FotoProfil/" + digits + ".jpg");
                targetUrls.add(BASE_SERVER_URL + "/static/FotoProfil/" + digits + ".png");
                targetUrls.add(BASE_SERVER_URL + "/static/FotoProfil/" + digits + ".jpeg");
            }

            // Each attempt can wait 2.2 s to connect and 2.2 s per read, so four failing URLs can
            // add well over 15 s.
            for (String targetUrl : targetUrls) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(targetUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(2200);
                    conn.setReadTimeout(2200);
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] dataBuffer = new byte[4096];
                        int nRead;
                        while ((nRead = is.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                            buffer.write(dataBuffer, 0, nRead);
                        }
                        is.close();
                        byte[] bytes = buffer.toByteArray();
                        // Bodies of 100 bytes or less are skipped, and the next URL is tried.
                        if (bytes.length > 100) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) {
                                // Results are cached only under a digit key. Without digits, every
                                // call fetches again.
                                if (!digits.isEmpty()) {
                                    try {
                                        File cacheFile = new File(getCacheDir(), "caller_avatar_" + digits + ".png");
                                        FileOutputStream fos = new FileOutputStream(cacheFile);
                                        // PNG is lossless, so the quality value 90 has no effect.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                        fos.flush();
                                        fos.close();
                                    } catch (Exception ignored) {}
                                }
                                return IncomingCallActivity.toCircularBitmap(bitmap);
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Channels exist only from Android O on. Creating an existing channel again leaves its sound
     * and importance as they were.
     */
    private void createCallNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_CALLS,
                        "Panggilan Masuk",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Notifikasi layar penuh panggilan masuk");
                ch.setSound(null, null);
                ch.enableVibration(false);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setBypassDnd(true);
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.createNotificationChannel(ch);
            } catch (Exception e) {
                Log.w(TAG, "createCallNotificationChannel error: " + e.getMessage());
            }
        }
    }

    private void createMissedCallNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_MISSED_CALLS,
                        "Panggilan Tak Terjawab",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Notifikasi panggilan suara dan video tak terjawab");
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.createNotificationChannel(ch);
            } catch (Exception e) {
                Log.w(TAG, "createMissedCallNotificationChannel error: " + e.getMessage());
            }
        }
    }

    private void createMessageNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_MESSAGES,
                        "Pesan Obrolan",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Notifikasi pesan obrolan baru");
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.createNotificationChannel(ch);
            } catch (Exception e) {
                Log.w(TAG, "createMessageNotificationChannel error: " + e.getMessage());
            }
        }
    }
}
