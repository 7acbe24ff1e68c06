package com.melnonix.voicecall;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * DevicePermissionHelper
 * ------------------------------------------------------------
 * Membantu meminta izin "khusus" yang tidak bisa di-grant lewat
 * dialog runtime permission standar, tapi wajib agar panggilan
 * masuk bisa muncul sebagai layar panggilan ketika HP terkunci /
 * berjalan di belakang (background).
 *
 * Izin yang ditangani:
 *   1. Draw over other apps -> tampil di atas app lain.
 *   2. Notifikasi layar penuh (API 34+).
 *   3. Battery Optimization whitelist (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
 *      -> agar service panggilan tidak di-doze saat HP idle/locked.
 *   4. Shortcut ke halaman izin aplikasi pada Xiaomi/Redmi/POCO
 *      (MIUI / HyperOS).
 *
 * Popup battery optimization hanya dipicu otomatis sekali per sesi,
 * dan dialog onboarding tidak ditampilkan lagi bila pengguna memilih
 * "Nanti Saja".
 */
public class DevicePermissionHelper {

    private static final String TAG = "DevicePermissionHelper";
    private static final String PREFS_NAME = "voicecall_perm_prefs";
    private static Dialog sActiveDialog = null; // Dialog aktif agar tidak bertumpuk
    private static boolean sBatteryPopupRequestedThisSession = false; // Secara otomatis muncul hanya sekali per sesi

    /** True bila aplikasi sudah boleh "draw over other apps" */
    public static boolean canDrawOverlays(Context ctx) {
        try {
            return Settings.canDrawOverlays(ctx);
        } catch (Exception t) {
            Log.w(TAG, "canDrawOverlays check error: " + t.getMessage());
            // A failed check counts as granted, so the wizard and watcher treat the permission as
            // on rather than blocking other flows.
            return true; // fallback supaya jangan blok alur lain
        }
    }

    /** True = notifikasi full-screen diizinkan (API 34+) */
    public static boolean canUseFullScreenIntent(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                android.app.NotificationManager nm =
                        (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) return nm.canUseFullScreenIntent();
            }
        } catch (Exception t) {
            Log.w(TAG, "canUseFullScreenIntent check error: " + t.getMessage());
        }
        // Also reached when the NotificationManager is null or the check throws, so every failure
        // counts as allowed.
        return true; // di bawah API 34 selalu boleh
    }

    /**
     * Arahkan ke halaman pengaturan khusus izin "Notifikasi Layar Penuh"
     * (hanya berlaku di Android 14+).
     */
    public static void requestFullScreenIntentPermission(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // Opens the per-app full-screen notification page. Only reached on API 34+, where
                // this action exists. Failures are only logged.
                Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                startAutoReturnWatcher(ctx);
            } catch (Exception e2) {
                Log.w(TAG, "requestFullScreenIntentPermission fallback: " + e2.getMessage());
            }
        }
    }

    /**
     * Arahkan user ke halaman pengaturan "Display over other apps" untuk
     * aplikasi ini. Pada HP Xiaomi/Redmi/POCO (MIUI/HyperOS) kita coba
     * shortcut langsung ke PermissionsEditorActivity yang di dalamnya ada
     * kedua izin khusus MIUI: "Pop-up windows while running in background"
     * (overlay) dan "Display on lock screen" (lock screen display).
     */
    public static void requestOverlayPermission(Context ctx) {
        // Lower-cased substring match, so brands like "Xiaomi" or "POCO" also match.
        String brand = (Build.MANUFACTURER != null) ? Build.MANUFACTURER.toLowerCase() : "";

        // Untuk HP Xiaomi / Redmi / POCO - Langsung arahkan ke PermissionsEditorActivity (Layar Izin Aplikasi Khusus)
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            try {
                // If this explicit MIUI component is missing, startActivity throws and control
                // falls through to the standard overlay page.
                Intent miui = new Intent("miui.intent.action.APP_PERM_EDITOR");
                miui.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity");
                miui.putExtra("extra_pkgname", ctx.getPackageName());
                miui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(miui);
                Toast.makeText(ctx, "Aktifkan 'Tampilkan jendela pop-up saat berjalan di latar belakang' & 'Tampil di layar kunci'", Toast.LENGTH_LONG).show();
                startAutoReturnWatcher(ctx);
                // Skips the standard page, so only one settings screen opens.
                return;
            } catch (Exception e) {
                // lanjut ke halaman overlay standar di bawah
            }
        }

        // Standar / Samsung / Pixel / OnePlus / dll. — buka "Display over other apps"
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            Toast.makeText(ctx, "Geser tombol izinkan untuk MultisoftCall (Otomatis kembali setelah aktif)", Toast.LENGTH_LONG).show();
            startAutoReturnWatcher(ctx);
        } catch (Exception e) {
            // fallback generik
            try {
                // Without the package URI this opens the general overlay list, where the user must
                // find the app.
                Intent fallback = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(fallback);
                startAutoReturnWatcher(ctx);
            } catch (Exception e2) {
                Log.e(TAG, "Gagal membuka settings overlay: " + e2.getMessage());
            }
        }
    }

    /**
     * Setelah pengguna diarahkan ke halaman Izin, kita otomatis mendeteksi
     * kapan mereka telah menyelesaikan/mengaktifkan izin-izin tersebut, lalu
     * memulangkan mereka secara instan ke aplikasi.
     */
    private static void startAutoReturnWatcher(Context ctx) {
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        final long startTime = System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Berhenti memantau setelah 45 detik
                if (System.currentTimeMillis() - startTime > 45000) return;

                // Both permissions must be on before returning, even when only the overlay page
                // was opened. Below API 34 the full-screen check is always true, so there only
                // overlay matters.
                boolean overlayOk = canDrawOverlays(ctx);
                boolean fsiOk = canUseFullScreenIntent(ctx);

                if (overlayOk && fsiOk) {
                    try {
                        Intent returnIntent = new Intent(ctx, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward
                        // instead of stacking a new one. NEW_TASK is needed because ctx may not be
                        // an Activity.
                        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ctx.startActivity(returnIntent);
                        Toast.makeText(ctx, "✅ Izin Panggilan Siaga Berhasil Diaktifkan!", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                } else {
                    handler.postDelayed(this, 450);
                }
            }
        }, 600);
    }

    /** True = aplikasi sudah kebal dari battery optimization (best-effort) */
    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Exception t) {
            Log.w(TAG, "isIgnoringBatteryOptimizations check error: " + t.getMessage());
            // Like the other checks, an error counts as already exempt, which skips the battery
            // popup.
            return true;
        }
    }

    /**
     * Tampilkan popup resmi Android untuk memasukkan aplikasi ini ke
     * whitelist Ignore Battery Optimizations.
     */
    public static void requestIgnoreBatteryOptimizations(Context ctx) {
        try {
            Intent direct = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.getPackageName()));
            // Starting an activity from a non-Activity context needs NEW_TASK. From an Activity it
            // is left off so the popup stays in the caller's task.
            if (!(ctx instanceof Activity)) {
                direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(direct);
        } catch (Exception e) {
            Log.w(TAG, "Direct battery optimization popup error: " + e.getMessage());
        }
    }

    /**
     * Mengecek izin penting dari sebuah Activity:
     *   1. Battery Optimization           -> popup Android resmi (ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
     *   2. Display over other apps /      -> popup HIJAU kustom -> halaman pengaturan izin
     *      notifikasi layar penuh            (termasuk shortcut MIUI)
     */
    public static void showPermissionWizardIfNeeded(Context ctx) {
        try {
            // Needs a live Activity to host the dialog. Other contexts, or a finishing or
            // destroyed Activity, do nothing.
            if (!(ctx instanceof Activity)) return;
            Activity activity = (Activity) ctx;
            if (activity.isFinishing() || activity.isDestroyed()) return;

            // Tahap 1: Secara otomatis memicu popup Battery Optimization resmi dari HP terlebih dahulu (HANYA SEKALI PER SESI)
            if (!isIgnoringBatteryOptimizations(activity)) {
                if (!sBatteryPopupRequestedThisSession) {
                    sBatteryPopupRequestedThisSession = true;
                    requestIgnoreBatteryOptimizations(activity);
                    // Returns without showing the custom dialog, so it never covers the system
                    // popup in the same call.
                    return; // tunggu sampai kembali ke app setelah popup HP ditutup
                }
            }

            boolean overlayGranted = canDrawOverlays(activity);
            boolean fsiGranted = canUseFullScreenIntent(activity);

            // Jika izin sudah lengkap, tutup dialog kustom bila masih tampil lalu stop
            if (overlayGranted && fsiGranted) {
                // Closes a dialog left open from an earlier call once everything is granted, for
                // example after returning from Settings.
                if (sActiveDialog != null && sActiveDialog.isShowing()) {
                    try {
                        sActiveDialog.dismiss();
                    } catch (Exception ignored) {}
                }
                return;
            }

            // Jangan tampilkan dialog kustom berkali-kali (dialog milik activity lama tidak dihitung)
            if (sActiveDialog != null && sActiveDialog.isShowing() && sActiveDialog.getOwnerActivity() == activity) return;

            // Verify user isn't explicitly skipped forever
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Set only by "Nanti Saja". Nothing in this class clears it, so once set the dialog is
            // never shown again.
            if (prefs.getBoolean("overlay_wizard_skipped", false)) {
                return;
            }

            // Tahap 2: Tampilkan dialog onboarding profesional kustom
            showProfessionalOnboardingDialog(activity, overlayGranted, fsiGranted);

        } catch (Exception e) {
            Log.w(TAG, "showPermissionWizardIfNeeded warning: " + e.getMessage());
        }
    }

    /**
     * Menampilkan dialog onboarding profesional berwarna hijau/putih, dengan
     * tombol "AKTIFKAN SEKARANG" untuk deep linking otomatis ke
     * Pengaturan izin yang tepat.
     */
    private static void showProfessionalOnboardingDialog(final Activity activity, boolean overlayGranted, final boolean fsiGranted) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Ukuran berbasis dp
        float density = activity.getResources().getDisplayMetrics().density;
        // Values are in dp, converted to pixels. Example: density 3.0 gives 22 × 3 = 66 px.
        int padding22 = (int) (22 * density);
        int padding12 = (int) (12 * density);

        // Layout kartu pembungkus utama
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding22, padding22, padding22, padding22);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(Color.parseColor("#FFFFFF"));
        rootBg.setCornerRadius(20 * density);
        root.setBackground(rootBg);

        // Ikon Handset Lingkaran Hijau
        TextView iconView = new TextView(activity);
        iconView.setText("📞");
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        iconView.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(Color.parseColor("#E8F8F2"));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (64 * density), (int) (64 * density));
        iconParams.bottomMargin = (int) (14 * density);
        iconView.setLayoutParams(iconParams);
        iconView.setBackground(iconBg);
        root.addView(iconView);

        // Judul Tebal
        TextView titleView = new TextView(activity);
        titleView.setText("Aktifkan Layar Panggilan Masuk");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.parseColor("#111B21"));
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);

        // Deskripsi Teks
        TextView descView = new TextView(activity);
        descView.setText("Satu langkah terakhir agar panggilan masuk dapat langsung menyalakan layar penuh saat HP terkunci atau saat membuka aplikasi lain:");
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setTextColor(Color.parseColor("#54656F"));
        descView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = (int) (8 * density);
        descParams.bottomMargin = (int) (16 * density);
        descView.setLayoutParams(descParams);
        root.addView(descView);

        // Baris status dinamis (tercentang sesuai izin yang sudah aktif)
        LinearLayout statusBox = new LinearLayout(activity);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setPadding(padding12, padding12, padding12, padding12);
        GradientDrawable statusBoxBg = new GradientDrawable();
        statusBoxBg.setColor(Color.parseColor("#F0F2F5"));
        statusBoxBg.setCornerRadius(12 * density);
        statusBox.setBackground(statusBoxBg);

        LinearLayout.LayoutParams statusBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusBoxParams.bottomMargin = (int) (18 * density);
        statusBox.setLayoutParams(statusBoxParams);

        // This row is always shown ticked. It is not checked here.
        statusBox.addView(buildStatusRow(activity, "✅  Mikrofon, Kamera & Notifikasi", true));
        // The battery row is checked again here, so it shows the current state even after the
        // popup was skipped for this session.
        statusBox.addView(buildStatusRow(activity, isIgnoringBatteryOptimizations(activity) ? "✅  Siaga Mode Tidur (Tanpa Batas Baterai)" : "⚡  Siaga Mode Tidur (Tanpa Batas Baterai)", isIgnoringBatteryOptimizations(activity)));
        // Overlay and full-screen share one row and show as done only when both are granted.
        statusBox.addView(buildStatusRow(activity, (overlayGranted && fsiGranted) ? "✅  Pop-up Layar Panggilan Masuk" : "👉  Izinkan Tampil di Atas Aplikasi Lain", (overlayGranted && fsiGranted)));
        root.addView(statusBox);

        // Tombol "AKTIFKAN SEKARANG" berwarna hijau
        Button btnNext = new Button(activity);
        btnNext.setText("AKTIFKAN SEKARANG (OTOMATIS)");
        btnNext.setAllCaps(false);
        btnNext.setTextColor(Color.WHITE);
        btnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnNext.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable btnNextBg = new GradientDrawable();
        btnNextBg.setColor(Color.parseColor("#00A884"));
        btnNextBg.setCornerRadius(12 * density);
        btnNext.setBackground(btnNextBg);
        btnNext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (46 * density)));
        btnNext.setOnClickListener(v -> {
            dialog.dismiss();
            // Cek izin mana yang belum
            if (!fsiGranted) {
                requestFullScreenIntentPermission(activity);
            } else if (!overlayGranted) {
                requestOverlayPermission(activity);
            }
        });
        root.addView(btnNext);

        // Tombol teks kecil untuk melewati wizard
        TextView btnSkip = new TextView(activity);
        btnSkip.setText("Nanti Saja");
        btnSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btnSkip.setTextColor(Color.parseColor("#8696A0"));
        btnSkip.setGravity(Gravity.CENTER);
        btnSkip.setPadding(0, padding12, 0, (int) (4 * density));
        btnSkip.setOnClickListener(v -> {
            // Catat penolakan secara permanen
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("overlay_wizard_skipped", true).apply();
            dialog.dismiss();
        });
        root.addView(btnSkip);

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            // The transparent window background lets the rounded white card show its corners.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Example: a 1080 px wide display gives a card of 1080 × 0.88 = 950 px.
            int cardWidth = (int) (displayWidth * 0.88f); // lebar kartu 88%
            dialog.getWindow().setLayout(cardWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Stored before show so later calls can detect and dismiss it.
        dialog.setOwnerActivity(activity);
        sActiveDialog = dialog;
        dialog.show();
    }

    private static TextView buildStatusRow(Context ctx, String text, boolean isGranted) {
        float density = ctx.getResources().getDisplayMetrics().density;
        TextView row = new TextView(ctx);
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        // Pending rows are bold amber; granted rows are regular green.
        row.setTypeface(isGranted ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        row.setTextColor(Color.parseColor(isGranted ? "#008069" : "#D97706"));
        int pad4 = (int) (4 * density);
        row.setPadding(0, pad4, 0, pad4);
        return row;
    }

}
