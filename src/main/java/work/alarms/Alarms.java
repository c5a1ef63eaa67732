/*
 * Schedules exact wake-up alarms that start SystemAlarmService with action ACTION_DELAY_MET and
 * the work spec id as an extra. Each work spec keeps one alarm id, stored in WorkManager's
 * database as a SystemIdInfo row. That id is also the PendingIntent request code, so cancelAlarm
 * and setAlarm build matching PendingIntents for the same work spec. New ids come from a counter
 * kept in the preference table under next_alarm_manager_id.
 */
package work.alarms;

import androidx.work.impl.WorkManagerImpl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemalarm.SystemAlarmService;

import androidx.work.impl.model.Preference;
import androidx.work.impl.model.SystemIdInfo;
import androidx.work.impl.model.SystemIdInfoDao;
import androidx.room.RoomDatabase;

import androidx.work.impl.utils.IdGenerator;

import androidx.work.Logger;

public final class Alarms {
    public static final String TAG = Logger.tagWithPrefix("Alarms");

    public static void scheduleAlarm(@NonNull Context context, @NonNull WorkManagerImpl workManager,
                                     @NonNull String workSpecId, long triggerAt) {

        WorkDatabase workDatabase = workManager.getWorkDatabase();
        SystemIdInfoDao systemIdInfoDao = workDatabase.systemIdInfoDao();
        SystemIdInfo systemIdInfo =
                systemIdInfoDao.getSystemIdInfo(workSpecId);
        // A stored row means the work spec already has an alarm id, and that same id is reused.
        if (systemIdInfo != null) {
            // Any alarm already registered under this id is cancelled before the new trigger time
            // is set.
            cancelAlarm(systemIdInfo.systemId, context, workSpecId);
            setAlarm(systemIdInfo.systemId, context, workSpecId, triggerAt);
        } else {
            // The new id is saved in a transaction before the alarm is set, so later calls for
            // this work spec find and reuse it.
            int alarmId = getUnusedAlarmId(workDatabase);
            SystemIdInfo newSystemIdInfo =
                    new SystemIdInfo(workSpecId, alarmId);
            RoomDatabase database = workDatabase;
            // Room checks this guard before the transaction opens.
            database.assertNotSuspendingTransaction();
            database.beginTransaction();
            try {
                systemIdInfoDao.insertSystemIdInfo(newSystemIdInfo);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            setAlarm(alarmId, context, workSpecId, triggerAt);
        }
    }

    public static void cancelAlarm(int alarmId, @NonNull Context context,
                                   @NonNull String workSpecId) {

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then nothing is
        // cancelled or logged. Matching needs the same request code and an intent equal in action
        // and component, while extras are ignored.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                new Intent(context, SystemAlarmService.class).setAction("ACTION_DELAY_MET").putExtra("KEY_WORKSPEC_ID", workSpecId),
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null && alarmManager != null) {
            Logger.get().debug(TAG,
                    String.format("Cancelling existing alarm with (workSpecId, systemId) (%s, %s)",
                            workSpecId, alarmId),
                    new Throwable[0]);
            alarmManager.cancel(pendingIntent);
        }
    }

    private static void setAlarm(int alarmId, @NonNull Context context,
                                 @NonNull String workSpecId, long triggerAt) {

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT keeps a matching PendingIntent but replaces its extras with this
        // work spec id.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                new Intent(context, SystemAlarmService.class).setAction("ACTION_DELAY_MET").putExtra("KEY_WORKSPEC_ID", workSpecId),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Without an alarm service, no alarm is set and nothing reports it.
        if (alarmManager != null) {
            // With RTC_WAKEUP, triggerAt is wall-clock milliseconds since the epoch, and the alarm
            // wakes the device.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    // Returns the stored alarm id and stores the next one, wrapping to 0 after Integer.MAX_VALUE
    private static int getUnusedAlarmId(@NonNull WorkDatabase workDatabase) {
        // The class lock together with the transaction makes the read, increment and write of the
        // counter one step for callers in this process that use the same lock.
        synchronized (IdGenerator.class) {
            workDatabase.beginTransaction();
            try {
                Long storedId = workDatabase.preferenceDao().getLongValue("next_alarm_manager_id");
                int nextAlarmManagerId;
                if (storedId != null) {
                    // Values written by this method always fit in an int, so intValue loses
                    // nothing for them.
                    nextAlarmManagerId = storedId.intValue();
                } else {
                    nextAlarmManagerId = 0;
                }
                int nextId;
                // Examples: with no stored value, the method returns 0 and stores 1. A stored 7
                // returns 7 and stores 8. A stored Integer.MAX_VALUE returns it and stores 0.
                if (nextAlarmManagerId == Integer.MAX_VALUE) {
                    nextId = 0;
                } else {
                    nextId = nextAlarmManagerId + 1;
                }
                workDatabase.preferenceDao().insertPreference(
                        new Preference("next_alarm_manager_id", nextId));
                workDatabase.setTransactionSuccessful();
                return nextAlarmManagerId;
            } finally {
                // If the transaction was not marked successful, as when an exception is thrown,
                // endTransaction rolls back the counter update.
                workDatabase.endTransaction();
            }
        }
    }
}
