package work.alarms;

import a1.k_2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkDatabase;

import i1.d_2;
import i1.f;
import i1.i_2;

import j1.e_2;

import z0.g_2;

/**
 * Schedules exact wake-up alarms for work specs, reusing one stored alarm id per work spec so a
 * later schedule replaces the earlier alarm.
 */
public final class Alarms {
    public static final String TAG = g_2.e("Alarms");

    public static void scheduleAlarm(@NonNull Context context, @NonNull k_2 workManager,
                                     @NonNull String workSpecId, long triggerAt) {

        WorkDatabase workDatabase = workManager.c;
        i_2 systemIdInfoDao = (i_2) workDatabase.k();
        i1.g_2 systemIdInfo =
                systemIdInfoDao.a(workSpecId);
        // An existing mapping keeps its id: the old alarm is cancelled first, then set again under
        // the same request code.
        if (systemIdInfo != null) {
            cancelAlarm(systemIdInfo.b, context, workSpecId);
            setAlarm(systemIdInfo.b, context, workSpecId, triggerAt);
        } else {
            // No id recorded yet: a new id is taken from the shared counter and the mapping is
            // inserted in its own transaction before the alarm is set.
            int alarmId = getUnusedAlarmId(workDatabase);
            i1.g_2 newSystemIdInfo =
                    new i1.g_2(workSpecId, alarmId);
            q0.g_2 database = systemIdInfoDao.a;
            database.b();
            database.c();
            try {
                systemIdInfoDao.b.e(newSystemIdInfo);
                database.h();
            } finally {
                database.f();
            }
            setAlarm(alarmId, context, workSpecId, triggerAt);
        }
    }

    /**
     * Does nothing unless a matching PendingIntent already exists; FLAG_NO_CREATE returns null
     * instead of creating one.
     */
    public static void cancelAlarm(int alarmId, @NonNull Context context,
                                   @NonNull String workSpecId) {

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                androidx.work.impl.background.systemalarm.a_2.b(context, workSpecId),
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null && alarmManager != null) {
            g_2.c().a(TAG,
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
        // FLAG_UPDATE_CURRENT reuses an intent with the same request code and replaces its extras,
        // so one id maps to one live alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                androidx.work.impl.background.systemalarm.a_2.b(context, workSpecId),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            // triggerAt is wall-clock milliseconds; RTC_WAKEUP wakes the device when it fires.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    // Returns the stored alarm id and stores the next one, wrapping to 0 after Integer.MAX_VALUE
    private static int getUnusedAlarmId(@NonNull WorkDatabase workDatabase) {
        // Locking on one class object together with the transaction keeps two callers in this
        // process from being handed the same id.
        synchronized (e_2.class) {
            workDatabase.c();
            try {
                Long storedId = ((f) workDatabase.j()).a("next_alarm_manager_id");
                int nextAlarmManagerId;
                // A missing key counts as 0, so the first id handed out is 0 and 1 is stored.
                if (storedId != null) {
                    nextAlarmManagerId = storedId.intValue();
                } else {
                    nextAlarmManagerId = 0;
                }
                int nextId;
                if (nextAlarmManagerId == Integer.MAX_VALUE) {
                    nextId = 0;
                } else {
                    nextId = nextAlarmManagerId + 1;
                }
                ((f) workDatabase.j()).b(
                        new d_2("next_alarm_manager_id", nextId));
                workDatabase.h();
                return nextAlarmManagerId;
            } finally {
                workDatabase.f();
            }
        }
    }
}
