/*
 * Computes the next wall-clock firing time of a daily or weekly reminder in the default time zone.
 * nextDailyAt delegates to nextWeeklyAt with no weekday constraint.
 */
package com.jaltarex.nexus;

import java.util.Calendar;

/// Target of the reminder alarms; finds when a recurring reminder fires next.
public class NotificationAlarmReceiver {
    /// The first instant after `now` at local `hour`:`minute`.
    public static long nextDailyAt(final int hour, final int minute, final long now) {
        return nextWeeklyAt(-1, hour, minute, now);
    }

    /// The same on `weekday`, 0 = Sunday … 6 = Saturday; -1 takes any day.
    public static long nextWeeklyAt(final int weekday, final int hour, final int minute, final long now) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Steps one day at a time until the time is strictly after `now` and on the wanted
        // weekday, with DAY_OF_WEEK 1..7 from Sunday shifted to 0..6. E.g. Wednesday 08:00,
        // weekday 4, 07:30: Wednesday 07:30 is not after now, so the result is Thursday 07:30.
        while (calendar.getTimeInMillis() <= now
                || (weekday >= 0 && calendar.get(Calendar.DAY_OF_WEEK) - 1 != weekday)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
