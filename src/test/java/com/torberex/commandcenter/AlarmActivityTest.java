/*
 * Robolectric tests of AlarmActivity on a locked phone, which lockPhone sets up before each test.
 * They check the alarm texts, the lock-screen and window flags, a red background that changes
 * colour on a 600 ms clock step and no longer changes after destroy, an elapsed timer and how it
 * behaves across recreate and finish, and that Back leaves the screen open. findText walks the
 * view tree and is shared with AlarmServiceTest.
 */
package com.torberex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    @Before
    public void lockPhone() {
        // The keyguard is locked so that the show-when-locked and turn-screen-on setup runs as it
        // would on a locked phone.
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
    }

    @Test
    public void showsTheAlarmOverTheLockScreen() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();

        View screen = activity.findViewById(android.R.id.content);
        assertNotNull(findText(screen, "SIAGA 1"));
        assertNotNull(findText(screen, "DARURAT"));
        assertNotNull(findText(screen, "KOMANDAN MENYALAKAN ALARM!\nSegera berkumpul di\nLapangan Utama sekarang juga!"));
        assertEquals("⏱ Alarm berbunyi selama: 00:00", findText(screen, "⏱").getText().toString());
        assertTrue(findText(screen, "✅  LAPOR SIAP") instanceof Button);

        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        int flags = activity.getWindow().getAttributes().flags;
        // Window flags are a bitmask, so each flag is tested with a bitwise AND.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void pulsesRedUntilDestroyed() {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        View root = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(Color.parseColor("#D32F2F"), ((ColorDrawable) root.getBackground()).getColor());
        // Advancing the main looper clock runs posted callbacks; one 600 ms step moves the colour
        // from D32F2F to B71C1C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Color.parseColor("#B71C1C"), ((ColorDrawable) root.getBackground()).getColor());

        controller.pause().stop().destroy();
        // A further 600 ms after destroy leaves B71C1C, so no pulse callback runs on the destroyed
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Color.parseColor("#B71C1C"), ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    @Config(instrumentedPackages = "com.torberex.commandcenter")
    public void countsHowLongTheAlarmHasRung() {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        TextView timer = findText(controller.get().findViewById(android.R.id.content), "⏱");
        assertEquals("⏱ Alarm berbunyi selama: 00:00", timer.getText().toString());

        // 125 s is 2 min 5 s, shown as two-digit minutes and seconds: 02:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals("⏱ Alarm berbunyi selama: 02:05", timer.getText().toString());

        // Recreated after a rotation, the old activity is destroyed without finishing.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The old view still reads 02:05 after 5 more seconds, so the destroyed instance stopped
        // updating.
        assertEquals("⏱ Alarm berbunyi selama: 02:05", timer.getText().toString());

        // recreate builds a new view tree, so the timer is looked up again; the old reference
        // belongs to the destroyed instance.
        timer = findText(controller.get().findViewById(android.R.id.content), "⏱");
        controller.get().finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Ten seconds have passed since recreate, five before finish and five after, yet the new
        // timer reads 00:05 rather than 02:15.
        assertEquals("⏱ Alarm berbunyi selama: 00:05", timer.getText().toString());
    }

    @Test
    public void backKeyLeavesTheAlarmOpen() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();

        // A full press, down then up, is sent because the platform acts on Back at key-up by
        // default.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertFalse(activity.isFinishing());
    }

    /** The first TextView below view whose text starts with start, or null. */
    static TextView findText(View view, String start) {
        // Matching by prefix lets callers find texts whose tail changes, such as the timer; the
        // view itself is checked before its children, giving a depth-first, pre-order search.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in index order and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        // Null when nothing below view matches.
        return null;
    }
}
