/*
 * Keeps reminder specs in a private SharedPreferences store and gives each reminder one wake-up
 * alarm on AlarmManager. readSpecs loads the whole store into a fresh map. intentFromSpec builds a
 * spec's broadcast, which armAlarm schedules. armAlarm and cancelAlarm reach the same alarm
 * through one PendingIntent whose request code is the reminder id.
 */
package com.jaltarex.nexus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/// Stored reminders and their alarms. Store: SharedPreferences `nexus_notifications`,
/// key = reminder id in decimal, value = the spec's JSON text.
public class NexusNotificationsPlugin {
    /// Guards the store and its alarms.
    public static final Object SPECS_LOCK = new Object();

    /// Every stored spec by id, less those that are not valid JSON.
    public static Map<Integer, JSONObject> readSpecs(final Context context) {
        final Map<Integer, JSONObject> specs = new HashMap<>();
        for (final Map.Entry<String, ?> entry
                : context.getSharedPreferences("nexus_notifications", Context.MODE_PRIVATE).getAll().entrySet()) {
            try {
                specs.put(Integer.valueOf(entry.getKey()), new JSONObject((String) entry.getValue()));
            } catch (final JSONException exception) {
                Log.w("NexusNotifications", "Bad spec id=" + entry.getKey() + ": " + exception);
            }
        }
        return specs;
    }

    /// The intent that reminder `id`'s alarm delivers.
    public static Intent intentFromSpec(final Context context, final int id, final JSONObject spec) {
        // A spec without `at` yields 0 in `nexus_at`.
        return new Intent(context, NotificationAlarmReceiver.class).putExtra("nexus_id", id)
                .putExtra("nexus_at", spec.optLong("at", 0L));
    }

    /// Arms reminder `id`'s alarm to deliver `intent` at `at`.
    public static void armAlarm(final Context context, final AlarmManager am, final int id,
                                final Intent intent, final long at) {
        // RTC_WAKEUP reads `at` as wall-clock epoch milliseconds and wakes the device. Every call
        // for an id uses the same PendingIntent, so arming that id again replaces its earlier
        // alarm.
        am.set(AlarmManager.RTC_WAKEUP, at, pendingIntent(context, id, intent));
    }

    /// Cancels reminder `id`'s alarm.
    public static void cancelAlarm(final Context context, final AlarmManager am, final int id) {
        // A bare intent is enough here because PendingIntent matching ignores extras, so this
        // matches the alarm armed for the same receiver and id.
        am.cancel(pendingIntent(context, id, new Intent(context, NotificationAlarmReceiver.class)));
    }

    private static PendingIntent pendingIntent(final Context context, final int id, final Intent intent) {
        // FLAG_UPDATE_CURRENT writes the new intent's extras into any existing PendingIntent for
        // this id. FLAG_IMMUTABLE stops the receiving side from altering them.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
