/*
 * Robolectric tests of AlarmService that collect every MediaPlayer created, through a
 * ShadowMediaPlayer create listener, into players. They check that an alarm start loops the
 * default alarm sound with alarm usage and opens AlarmActivity in a new task, that a repeat start
 * adds nothing, that LAPOR SIAP sends the stop action whose handling releases the player and stops
 * the service, and that a stop with nothing ringing creates no player. installAlarmSound runs
 * before each test so the player can be given the alarm URI.
 */
package com.torberex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same URI the service passes to setDataSource, so data sources compare equal.
     */
    private final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    /**
     * Filled in creation order, so index 0 is the service's player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void installAlarmSound() {
        // The phone's own alarm sound, ten minutes long: longer than any test moves the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmSound),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void alarmPlaysTheAlarmSoundOnALoopAndOpensTheAlarmScreen() {
        // An intent without an action takes the alarm path.
        ServiceController<AlarmService> controller =
                Robolectric.buildService(AlarmService.class, new Intent()).create().startCommand(0, 1);

        assertEquals(1, players.size());
        ShadowMediaPlayer sound = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(app, alarmSound), sound.getDataSource());
        assertEquals(AudioAttributes.USAGE_ALARM, sound.getAudioAttributes().getUsage());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // getNextStartedActivity consumes the recorded start, so the later null check sees only
        // starts made after this point.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, AlarmActivity.class), opened.getComponent());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A second alarm while it rings: no second sound, no second screen.
        controller.startCommand(0, 2);
        assertEquals(1, players.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laporSiapStopsTheAlarm() {
        ServiceController<AlarmService> service =
                Robolectric.buildService(AlarmService.class, new Intent()).create().startCommand(0, 1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The screen is built from the very intent the service started.
        ActivityController<AlarmActivity> screen =
                Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        AlarmActivityTest.findText(screen.get().findViewById(android.R.id.content), "✅  LAPOR SIAP").performClick();

        // The click only records the service start; it is fed to the service by hand below.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, AlarmService.class), stop.getComponent());
        assertEquals("com.torberex.commandcenter.STOP_ALARM", stop.getAction());
        assertTrue(screen.get().isFinishing());

        service.withIntent(stop).startCommand(0, 2);
        // END means release() was called on the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopWithNothingRingingOnlyStopsTheService() {
        // A stop with no earlier alarm start, so mediaPlayer is null and stopSound has nothing to
        // release.
        Intent stop = new Intent(app, AlarmService.class).setAction("com.torberex.commandcenter.STOP_ALARM");
        AlarmService service = Robolectric.buildService(AlarmService.class, stop).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(players.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
