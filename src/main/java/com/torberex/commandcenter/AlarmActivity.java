/*
 * Shows a full-screen alarm over the lock screen, with a pulsing background, a running
 * elapsed-time display and one button that ends the alarm. onCreate sets the window flags, builds
 * the view tree in code, records the start time and then starts two main-thread loops. The pulse
 * loop reads the root view and the timer loop reads the timer text, and both fields are set while
 * the layout is built. The button sends a stop intent to AlarmService and finishes the activity.
 * Back presses are swallowed. onDestroy cancels only the pulse loop.
 */
package com.torberex.commandcenter;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Both repeating runnables run on the main looper, so they can change views directly.
     */
    private Handler pulseHandler = new Handler(Looper.getMainLooper());
    private Runnable pulseRunnable;
    /**
     * Chooses the next color. Because it starts false, the first pulse switches to the lighter
     * color.
     */
    private boolean isPulsing = false;
    private View rootView;
    private TextView timerText;
    /**
     * Set in onCreate and used by the timer to measure elapsed seconds.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── Nyalakan layar dan tampil di atas lock screen ──
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and later the activity methods replace the window flags used in the else
            // branch. requestDismissKeyguard is called with no callback, so its result is ignored.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        // These flags apply on every API level, so the screen stays on while the alarm is visible.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Must run before both loops start, because it assigns rootView and timerText. If either
        // were null, that loop would stop on its first run.
        setContentView(buildAlarmLayout());

        startTime = System.currentTimeMillis();
        startPulseEffect();
        startTimer();
    }

    private View buildAlarmLayout() {
        // Root layout
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#B71C1C"));
        root.setId(android.R.id.content);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        // View padding and margin values are in pixels, not density-independent units.
        container.setPadding(48, 64, 48, 64);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(container, containerParams);

        // Icon
        TextView iconText = new TextView(this);
        iconText.setText("🚨");
        // setTextSize with one argument uses scaled pixels.
        iconText.setTextSize(80);
        iconText.setGravity(Gravity.CENTER);
        container.addView(iconText, linearParams());

        // Judul utama
        TextView labelSiaga = new TextView(this);
        labelSiaga.setText("SIAGA 1");
        labelSiaga.setTextSize(56);
        labelSiaga.setTextColor(Color.WHITE);
        labelSiaga.setGravity(Gravity.CENTER);
        labelSiaga.setTypeface(null, Typeface.BOLD);
        labelSiaga.setPadding(0, 16, 0, 4);
        container.addView(labelSiaga, linearParams());

        // Subjudul
        TextView labelDarurat = new TextView(this);
        labelDarurat.setText("DARURAT");
        labelDarurat.setTextSize(28);
        labelDarurat.setTextColor(Color.parseColor("#FFCDD2"));
        labelDarurat.setGravity(Gravity.CENTER);
        labelDarurat.setTypeface(null, Typeface.BOLD);
        container.addView(labelDarurat, linearParams());

        // Spasi - garis
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#FFCDD2"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3);
        dividerParams.setMargins(32, 32, 32, 32);
        container.addView(divider, dividerParams);

        // Pesan perintah
        TextView perintah = new TextView(this);
        perintah.setText("KOMANDAN MENYALAKAN ALARM!\nSegera berkumpul di\nLapangan Utama sekarang juga!");
        perintah.setTextSize(20);
        perintah.setTextColor(Color.WHITE);
        perintah.setGravity(Gravity.CENTER);
        perintah.setLineSpacing(8, 1.2f);
        container.addView(perintah, linearParams());

        // Timer (berapa lama alarm sudah berbunyi)
        timerText = new TextView(this);
        timerText.setTextSize(18);
        timerText.setTextColor(Color.parseColor("#FFCDD2"));
        timerText.setGravity(Gravity.CENTER);
        timerText.setPadding(0, 16, 0, 16);
        container.addView(timerText, linearParams());

        // Tombol Lapor (hentikan alarm)
        Button btnLapor = new Button(this);
        btnLapor.setText("✅  LAPOR SIAP - HENTIKAN ALARM");
        btnLapor.setTextSize(18);
        btnLapor.setTextColor(Color.parseColor("#B71C1C"));
        btnLapor.setBackgroundColor(Color.WHITE);
        btnLapor.setTypeface(null, Typeface.BOLD);
        btnLapor.setPadding(32, 32, 32, 32);
        // This button is the only exit the activity offers, because onBackPressed ignores back.
        btnLapor.setOnClickListener(v -> stopAlarm());

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 48, 0, 16);
        container.addView(btnLapor, btnParams);

        // Kept so the pulse loop can change the background after the layout is built.
        rootView = root;
        return root;
    }

    /**
     * Returns a new instance on each call, so no two views share a LayoutParams object.
     */
    private LinearLayout.LayoutParams linearParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** Efek pulse merah bolak-balik */
    private void startPulseEffect() {
        // Swaps the background every 600 ms. For example, the first run sets the lighter color and
        // flips the flag to true, and the next run restores the starting color. It reposts itself
        // until onDestroy removes it. It also stops if rootView is null.
        pulseRunnable = new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    if (isPulsing) {
                        rootView.setBackgroundColor(Color.parseColor("#B71C1C"));
                    } else {
                        rootView.setBackgroundColor(Color.parseColor("#D32F2F"));
                    }
                    isPulsing = !isPulsing;
                    pulseHandler.postDelayed(this, 600); // kedip tiap 0.6 detik
                }
            }
        };
        pulseHandler.post(pulseRunnable);
    }

    /** Timer menghitung berapa lama alarm berbunyi */
    private void startTimer() {
        Handler timerHandler = new Handler(Looper.getMainLooper());
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                // This handler is never cleared in onDestroy, so the isFinishing() and isDestroyed()
                // checks end the loop once the activity closes or is recreated.
                if (timerText != null && !isFinishing() && !isDestroyed()) {
                    // Example: after 125 s, elapsed is 125, which gives 2 minutes and 5 seconds,
                    // shown as 02:05. After 100 minutes the minutes field widens past two digits.
                    long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                    long menit = elapsed / 60;
                    long detik = elapsed % 60;
                    timerText.setText(String.format("⏱ Alarm berbunyi selama: %02d:%02d", menit, detik));
                    timerHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    private void stopAlarm() {
        // Kirim perintah stop ke AlarmService
        Intent stopIntent = new Intent(this, AlarmService.class);
        // AlarmService must match this action string to stop. startService hands the intent to the
        // running service, and finish then closes the screen.
        stopIntent.setAction("com.torberex.commandcenter.STOP_ALARM");
        startService(stopIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Tidak bisa back — harus lapor siap
    }

    @Override
    protected void onDestroy() {
        // Removes the pending pulse callback so it no longer reposts itself after the views are
        // gone. The timer loop ends through its own lifecycle checks.
        if (pulseHandler != null && pulseRunnable != null) {
            pulseHandler.removeCallbacks(pulseRunnable);
        }
        super.onDestroy();
    }
}
