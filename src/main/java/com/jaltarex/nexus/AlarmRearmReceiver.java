package com.jaltarex.nexus;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

/// Reboot re-arm path: after a device reboot the AlarmManager slots are
/// gone, but the stored specs still hold every active reminder.
/// `ACTION_BOOT_COMPLETED` lands here at boot, we read the store, and
/// re-arm the alarm for each entry. Entries that are neither in the future,
/// recently missed, nor recurring have their alarm cancelled and are
/// counted as stale.
public class AlarmRearmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            Log.w("NexusNotifications", "AlarmManager unavailable; reminders not re-armed after " + action);
            return;
        }

        int rearmed = 0;
        int dropped = 0;
        // Held for the whole pass so this read and the arming below are serialized with any other
        // holder of SPECS_LOCK.
        synchronized (NexusNotificationsPlugin.SPECS_LOCK) {
            // One timestamp for the whole pass, so every entry is judged against the same instant.
            final long now = System.currentTimeMillis();
            for (final Map.Entry<Integer, JSONObject> entry : NexusNotificationsPlugin.readSpecs(context).entrySet()) {
                try {
                    final int id = entry.getKey();
                    final JSONObject spec = entry.getValue();
                    if (rearmReminder(context, am, id, spec, now)) {
                        rearmed++;
                    } else {
                        dropped++;
                    }
                } catch (final RuntimeException exception) {
                    Log.w("NexusNotifications", "Re-arm failed for id=" + entry.getKey() + ": " + exception.getMessage());
                }
            }
        }
        Log.i("NexusNotifications", "Re-armed " + rearmed + " reminder(s), dropped " + dropped + " stale, after " + action);
    }

    /// One pass of the per-spec re-arm logic. Returns true if the alarm was
    /// re-armed, false if the reminder is stale and its alarm was cancelled.
    public static boolean rearmReminder(final Context context, final AlarmManager am, final int id,
                                        final JSONObject spec, final long now) {
        final long at = spec.optLong("at", 0L);
        final Intent alarmIntent = NexusNotificationsPlugin.intentFromSpec(context, id, spec);
        if (at > now) {
            // Future one-shot or future first-fire — arm directly.
            NexusNotificationsPlugin.armAlarm(context, am, id, alarmIntent, at);
            return true;
        }
        // The at > 0 check keeps a missing "at" (read as 0) out of the catch-up path. The window
        // is inclusive: exactly 300000 ms late still fires.
        if (at > 0L && (now - at) <= 300000L) {
            // Target time passed no more than 5 minutes ago (e.g. during
            // the reboot): fire it 1s from now instead of dropping it.
            NexusNotificationsPlugin.armAlarm(context, am, id, alarmIntent, now + 1_000L);
            return true;
        }
        final String every = spec.optString("every", "");
        final int hour = spec.optInt("hour", -1);
        final int minute = spec.optInt("minute", -1);
        final int weekday = spec.optInt("weekday", -1);
        final boolean hasTime = hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59;
        long nextAt = -1L;
        if ("day".equals(every) && hasTime) {
            nextAt = NotificationAlarmReceiver.nextDailyAt(hour, minute, now);
        } else if ("week".equals(every) && hasTime && weekday >= 0 && weekday <= 6) {
            nextAt = NotificationAlarmReceiver.nextWeeklyAt(weekday, hour, minute, now);
        }
        // nextAt stays -1 when "every" is unknown or the time fields are out of range, so such
        // specs fall through to cancel.
        if (nextAt > now) {
            // Overwrites the stored target time so the delivered intent carries this occurrence,
            // not the stale original "at".
            alarmIntent.putExtra("nexus_at", nextAt);
            NexusNotificationsPlugin.armAlarm(context, am, id, alarmIntent, nextAt);
            return true;
        }
        // Neither future, recently missed nor recurring → stale; cancel its alarm.
        NexusNotificationsPlugin.cancelAlarm(context, am, id);
        return false;
    }
}
