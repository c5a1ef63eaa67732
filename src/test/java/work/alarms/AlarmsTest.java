/*
 * Checks Alarms against a real WorkManager database and Robolectric's AlarmManager. Scheduling
 * stores one system id per work spec, handed out from 0. Rescheduling a work spec reuses its id
 * and replaces its alarm. Cancelling removes only the alarm of the given id.
 */
package work.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemalarm.SystemAlarmService;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    @Test
    public void keepsOneAlarmIdPerWorkSpecAndSetsExactAlarms() {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerImpl workManager = new WorkManagerImpl(context, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor(Runnable::run), true);
        WorkDatabase db = workManager.getWorkDatabase();
        // System ids are stored against work specs, so both specs exist before scheduling.
        db.workSpecDao().insertWorkSpec(new WorkSpec("a", "Worker"));
        db.workSpecDao().insertWorkSpec(new WorkSpec("b", "Worker"));

        Alarms.scheduleAlarm(context, workManager, "a", 1_000L);
        Alarms.scheduleAlarm(context, workManager, "a", 2_000L);
        Alarms.scheduleAlarm(context, workManager, "b", 3_000L);

        int idA = db.systemIdInfoDao().getSystemIdInfo("a").systemId;
        assertEquals(0, idA);
        assertEquals(1, db.systemIdInfoDao().getSystemIdInfo("b").systemId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Three calls give only two alarms: the second call for "a" reused id 0 and so the same
        // PendingIntent. AlarmManager then replaced the 1000 ms alarm with the 2000 ms one.
        assertEquals(2, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(2_000L, alarms.get(0).triggerAtTime);
        assertEquals(3_000L, alarms.get(1).triggerAtTime);
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(SystemAlarmService.class.getName(), intent.getComponent().getClassName());
        assertEquals("ACTION_DELAY_MET", intent.getAction());
        assertEquals("a", intent.getStringExtra("KEY_WORKSPEC_ID"));

        // An id with no alarm behind it cancels nothing; an existing one is cancelled.
        Alarms.cancelAlarm(7, context, "c");
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        Alarms.cancelAlarm(idA, context, "a");
        alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(3_000L, alarms.get(0).triggerAtTime);
        db.close();
    }
}
