/*
 * Robolectric tests of how stored reminders get their alarms back after a time change, after boot
 * and through rearmReminder's edge cases. alarms() reads the shadow AlarmManager's queue keyed by
 * each PendingIntent's request code. NexusNotificationsPlugin sets that code to the reminder id,
 * so the tests can compare ids, trigger times and the `nexus_at` extra.
 */
package com.jaltarex.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmRearmReceiverTest {
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager am = context.getSystemService(AlarmManager.class);

    /// Trigger time and `nexus_at` of each armed alarm, by reminder id.
    private Map<Integer, List<Long>> alarms() {
        final Map<Integer, List<Long>> alarms = new HashMap<>();
        for (final ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getRequestCode(), List.of(alarm.triggerAtTime,
                    shadowOf(alarm.operation).getSavedIntent().getLongExtra("nexus_at", 0)));
        }
        return alarms;
    }

    @Test
    public void bootReArmsStoredReminders() {
        // UTC makes the expected 07:30 times below plain offsets from the epoch.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        final long now = System.currentTimeMillis();
        // Id 5 is armed beforehand so the test can see boot drop it, since its spec `at:1` is long
        // past and not recurring.
        NexusNotificationsPlugin.armAlarm(context, am, 5, new Intent(context, NotificationAlarmReceiver.class), now);
        context.getSharedPreferences("nexus_notifications", 0).edit()
                .putString("1", "{at:" + (now + DAY) + "}").putString("2", "{at:" + (now - 120_000) + "}")
                .putString("3", "{at:1,every:'day',hour:7,minute:30}")
                .putString("4", "{at:1,every:'week',weekday:4,hour:7,minute:30}").putString("5", "{at:1}").commit();
        // A time change leaves the queue as it was, holding only id 5's alarm.
        new AlarmRearmReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(1, alarms().size());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued boot broadcast so the registered receiver acts before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        final Map<Integer, List<Long>> alarms = alarms();
        // Id 2, two minutes overdue, is still armed, while id 5 is not.
        assertEquals(List.of(1, 2, 3, 4), List.copyOf(alarms.keySet()));
        // A one-shot reminder still ahead keeps its `at` as both trigger time and `nexus_at`.
        assertEquals(List.of(now + DAY, now + DAY), alarms.get(1));
        // Next 07:30 UTC; weekly, a Thursday as 1970-01-01 was.
        final long daily = now - (now - 27_000_000) % DAY + DAY;
        // Subtracting the time since the last 07:30 (27,000,000 ms after midnight) from now gives
        // that 07:30, and adding the period gives the next one. E.g. at 06:00 the last 07:30 was
        // yesterday's, so daily lands on today's. The weekly period lines up because epoch day 0
        // was a Thursday.
        final long weekly = now - (now - 27_000_000) % (7 * DAY) + 7 * DAY;
        // Recurring reminders get the computed next time as both trigger and `nexus_at`.
        assertEquals(List.of(daily, daily), alarms.get(3));
        assertEquals(List.of(weekly, weekly), alarms.get(4));
    }

    @Test
    public void rearmEdges() throws Exception {
        final long now = 1_800_000_000_000L;
        for (final String spec : new String[] {"{at:" + (now - 300_001) + "}",
                "{every:'day',hour:24,minute:0}", "{every:'week',weekday:7,hour:7,minute:0}"}) {
            // Rejected: an `at` more than 300,000 ms past, hour 24 and weekday 7.
            assertFalse(AlarmRearmReceiver.rearmReminder(context, am, 2, new JSONObject(spec), now));
        }
        // An `at` exactly 300,000 ms past is still accepted.
        assertTrue(AlarmRearmReceiver.rearmReminder(context, am, 1, new JSONObject().put("at", now - 300_000), now));
        // That alarm fires one second from now but keeps the original time in `nexus_at`.
        assertEquals(Map.of(1, List.of(now + 1_000, now - 300_000)), alarms());
    }
}
