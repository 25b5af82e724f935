/*
 * Plays the phone's default alarm sound on a loop and opens AlarmActivity in a new task when
 * started with any intent other than the stop action, and releases the sound and stops itself when
 * started with the stop action. The mediaPlayer field is the only state: it is non-null while a
 * sound is set up, so it decides whether a start rings or is ignored, and stopSound, onDestroy and
 * the stop path all clear it.
 */
package com.torberex.commandcenter;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;

import java.io.IOException;

public class AlarmService extends Service {

    /**
     * The stop request from the alarm screen must carry exactly this action; the tests build the
     * same string by hand.
     */
    private static final String ACTION_STOP_ALARM = "com.torberex.commandcenter.STOP_ALARM";

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Perintah stop dari tombol LAPOR SIAP di AlarmActivity
        if (ACTION_STOP_ALARM.equals(intent.getAction())) {
            stopSound();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Alarm dari komandan: bunyikan sekali saja, lalu buka layar alarm
        if (mediaPlayer == null) {
            playSound();
            Intent alarmIntent = new Intent(this, AlarmActivity.class);
            // Needed because the activity is started from a Service context, not from another
            // activity.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alarmIntent);
        }
        return START_NOT_STICKY;
    }

    /** Bunyi alarm bawaan HP, berulang terus sampai dihentikan */
    private void playSound() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            // Looping keeps the sound going until stopSound releases the player.
            mediaPlayer.setLooping(true);
            // Synchronous prepare, so an IOException from setDataSource or prepare reaches the
            // catch before start.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // Tanpa bunyi alarm di HP, layar alarm tetap dibuka
            stopSound();
        }
    }

    /**
     * Does nothing when no player exists, so a stop with nothing ringing, or onDestroy after a
     * stop, passes through.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopSound();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
