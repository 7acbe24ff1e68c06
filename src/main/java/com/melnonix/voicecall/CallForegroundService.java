/*
 * Keeps an ongoing-call notification in the foreground while a call is active, and holds a partial
 * wake lock and a high-performance Wi-Fi lock for as long as the call lasts. onCreate builds the
 * notification channel and both locks once. Each onStartCommand then does one of two things: it
 * tears the service down (null intent, stop, hangup or decline), or it acquires the locks, stamps
 * the call start time if none is set, and posts or refreshes the notification through
 * startForegroundSafely. Before stopping, the hangup and decline paths call into MainActivity,
 * IncomingCallActivity and VoiceCallFirebaseService. callStartTimeMs survives across start
 * commands, so repeated starts keep one chronometer base until stopCallService resets it.
 */
package com.melnonix.voicecall;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class CallForegroundService extends Service {

    private static final String TAG = "CallForegroundService";
    /**
     * A channel's importance cannot be changed by the app once the channel exists on a device, so
     * settings that differ need a different id.
     */
    private static final String CHANNEL_ID = "voicecall_ongoing_calls_v2";
    /**
     * The same id is used by startForeground, the plain notify fallback and cancel, so every path
     * replaces or removes the same notification slot.
     */
    private static final int NOTIF_ID = 2026;

    // Intent actions
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_HANGUP = "ACTION_HANGUP";
    // Decline an incoming call from the notification without opening any Activity
    public static final String ACTION_DECLINE_INCOMING = "ACTION_DECLINE_INCOMING";
    public static final String EXTRA_CALLER_NAME = "EXTRA_CALLER_NAME";
    public static final String EXTRA_CALLER_NUMBER = "EXTRA_CALLER_NUMBER";

    /**
     * Zero means no call is being timed. The first start command sets it, and stopCallService puts
     * it back to zero.
     */
    private long callStartTimeMs = 0;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        // Partial WakeLock, not reference-counted
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicecall:active_call_wakelock");
                // With reference counting off, a single release frees the lock however many times
                // acquire ran, and acquireLocks also skips acquire while it is held.
                wakeLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "WakeLock init error: " + e.getMessage());
        }

        // High-performance Wi-Fi lock held during an active call
        try {
            android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                int wifiLockMode = android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wifiManager.createWifiLock(wifiLockMode, "voicecall:active_call_wifilock");
                wifiLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "WifiLock init error: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a null intent when it restarts a sticky service after killing it.
        // With no caller data the service stops instead of showing an empty call notification.
        if (intent == null) {
            stopCallService();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopCallService();
            return START_NOT_STICKY;
        }

        // Handle decline from notification directly without opening any Activity
        if (ACTION_DECLINE_INCOMING.equals(action)) {
            try {
                // Both extras are passed unchanged to the two decline calls below and are null if
                // the sender left them out.
                String callerId = intent.getStringExtra("caller_id");
                String callType = intent.getStringExtra("call_type");
                VoiceCallFirebaseService.markCallAnswered();
                // Cancel the incoming call notification
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // This cancels a different notification id from NOTIF_ID, so this service's own
                // notification is removed later by stopCallService.
                if (nm != null) nm.cancel(VoiceCallFirebaseService.NOTIF_CALL_ID);
                // Release the incoming call wake lock
                VoiceCallFirebaseService.releaseCallWakeLock();
                // Broadcast that the call was cancelled
                Intent cancelIntent = new Intent("com.melnonix.voicecall.CALL_CANCELLED");
                // Setting the package limits delivery of the broadcast to receivers inside this
                // app.
                cancelIntent.setPackage(getPackageName());
                sendBroadcast(cancelIntent);
                // Send decline to server
                IncomingCallActivity.sendDeclineToServerAsync(callerId, callType);
                MainActivity.declineIncomingCallFromNative(callerId, callType);
            } catch (Exception e) {
                Log.e(TAG, "Error handling ACTION_DECLINE_INCOMING: " + e.getMessage());
            }
            // This runs even when a step above throws, because the try block catches the exception
            // first.
            stopCallService();
            return START_NOT_STICKY;
        }

        // Sent by the hang-up button that the notification built below attaches through
        // hangupPendingIntent.
        if (ACTION_HANGUP.equals(action)) {
            try {
                MainActivity.endActiveCallFromNative();
            } catch (Exception e) {
                Log.e(TAG, "Error ending call from native: " + e.getMessage());
            }
            stopCallService();
            return START_NOT_STICKY;
        }

        // A missing or blank name falls back to a generic title, and a missing number becomes
        // empty so the subtitle check below has a non-null string.
        String callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
        if (callerName == null || callerName.trim().isEmpty()) {
            callerName = "Panggilan Suara / Video";
        }
        String callerNumber = intent.getStringExtra(EXTRA_CALLER_NUMBER);
        if (callerNumber == null) callerNumber = "";

        // Every start command calls this, and the isHeld checks make repeat calls do nothing while
        // the locks are still held.
        acquireLocks();

        // If a second start arrives during a call, for example to change the caller name, the
        // original start time is kept, so the chronometer keeps counting instead of going back to
        // 0:00.
        if (callStartTimeMs == 0) {
            callStartTimeMs = System.currentTimeMillis();
        }

        // Intent to bring MainActivity to the front when the notification is tapped
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.melnonix.voicecall.ACTION_RETURN_TO_CALL");
        // REORDER_TO_FRONT brings an existing MainActivity forward, and SINGLE_TOP stops a second
        // copy from being created when it is already on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request codes 101 and 102 keep the activity and service PendingIntents separate.
        // UPDATE_CURRENT refreshes an existing one with the same code, and IMMUTABLE is required
        // on newer Android versions.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                101,
                notificationIntent,
                pendingFlags
        );

        // Hang-up action handled by this service
        Intent hangupIntent = new Intent(this, CallForegroundService.class);
        hangupIntent.setAction(ACTION_HANGUP);
        PendingIntent hangupPendingIntent = PendingIntent.getService(
                this,
                102,
                hangupIntent,
                pendingFlags
        );

        // For example, number "0812" gives "0812 • Ketuk untuk kembali ke panggilan", while an
        // empty number gives the text without a number.
        String subtitle = callerNumber.isEmpty()
                ? "Ketuk untuk kembali ke layar panggilan"
                : callerNumber + " • Ketuk untuk kembali ke panggilan";

        // setWhen together with setUsesChronometer shows the time elapsed since callStartTimeMs.
        // setOnlyAlertOnce keeps refreshes under NOTIF_ID from alerting again.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_answer)
                .setContentTitle("Panggilan Berlangsung • " + callerName)
                .setContentText(subtitle)
                .setWhen(callStartTimeMs)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_call_answer, "Kembali ke Panggilan", pendingIntent)
                // Hang-up button
                .addAction(R.drawable.ic_call_decline, "Matikan", hangupPendingIntent)
                .build();

        startForegroundSafely(notification);

        // Being sticky lets the system restart the service after killing it, and that restart
        // arrives as the null intent handled at the top.
        return START_STICKY;
    }

    private void startForegroundSafely(Notification notification) {
        // Tries progressively narrower foreground service types, then an untyped start,
        // and finally a plain notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below R these stay 0, so attempts 1 to 3 all pass the phone-call mask alone. On R
            // and later, with RECORD_AUDIO granted and CAMERA denied, attempt 1 passes PHONE_CALL
            // | MICROPHONE.
            int typePhoneCall = 0;
            int typeMicrophone = 0;
            int typeCamera = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                typePhoneCall = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                boolean hasRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                typeMicrophone = hasRecordAudio ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
                boolean hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                typeCamera = hasCamera ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0;
            } else {
                typePhoneCall = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
            }

            // Attempt 1: phone call + microphone + camera types
            try {
                startForeground(NOTIF_ID, notification, typePhoneCall | typeMicrophone | typeCamera);
                return;
            } catch (Exception e) {
                Log.w(TAG, "startForeground(phoneCall+mic+cam) failed, falling back to phoneCall+mic: " + e.getMessage());
            }

            // Attempt 2: phone call + microphone
            try {
                // This re-checks RECORD_AUDIO and drops only the camera type from the attempt 1
                // mask.
                int micType = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ? typeMicrophone : 0;
                startForeground(NOTIF_ID, notification, typePhoneCall | micType);
                return;
            } catch (Exception e) {
                // Fall through to the phone-call-only attempt
            }

            // Attempt 3: phone call type only
            try {
                startForeground(NOTIF_ID, notification, typePhoneCall);
                return;
            } catch (Exception e) {
                Log.w(TAG, "startForeground(phoneCall) failed, falling back to default: " + e.getMessage());
            }
        }

        // Attempt 4: no specific type
        try {
            // Reached below Q, or once every typed attempt has thrown.
            startForeground(NOTIF_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "startForeground default failed, showing standard notification: " + e.getMessage());
            // If even the untyped start fails, the notification is posted as an ordinary one, and
            // the service is not in the foreground.
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(NOTIF_ID, notification);
                }
            } catch (Exception ex) { }
        }
    }

    private void acquireLocks() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                // The timeout caps how long the CPU can be kept awake if release never runs: 4 *
                // 60 * 60 * 1000 = 14,400,000 ms.
                wakeLock.acquire(4 * 60 * 60 * 1000L); // 4 hours timeout
            }
        } catch (Exception e) {
            Log.w(TAG, "WakeLock acquire error: " + e.getMessage());
        }

        try {
            if (wifiLock != null && !wifiLock.isHeld()) {
                // The Wi-Fi lock has no timeout and is freed only by releaseLocks.
                wifiLock.acquire();
            }
        } catch (Exception e) {
            Log.w(TAG, "WifiLock acquire error: " + e.getMessage());
        }
    }

    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {}

        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each step is wrapped in its own try, so one failure does not skip the rest. Resetting the
     * start time first means the next call's chronometer starts from its own start.
     */
    private void stopCallService() {
        callStartTimeMs = 0;
        releaseLocks();

        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }

        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // This also removes the notification when it was posted through the plain notify
                // fallback rather than as a foreground notification.
                nm.cancel(NOTIF_ID);
            }
        } catch (Exception ignored) {
        }

        try {
            stopSelf();
        } catch (Exception ignored) {
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Panggilan Berlangsung",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Notifikasi bilah status saat panggilan sedang aktif di latar belakang");
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            } catch (Exception e) {
                Log.e(TAG, "createNotificationChannel error: " + e.getMessage());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only runs through start commands and refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the locks when the service is destroyed without passing through
        // stopCallService.
        releaseLocks();
        super.onDestroy();
    }
}
