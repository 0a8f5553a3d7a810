/*
 * Drives TimeAlarm and AlarmScheduler under Robolectric. Each test writes a draw with a chosen
 * cutoff and jackpot into "cache", sends an action or calls the scheduler, and then inspects the
 * shadow alarm manager, the posted notifications or WorkManager's unique work. setUp restarts the
 * providers so WorkManager starts fresh, and turns the reminder on at two hours with
 * reminder_money "3".
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

@RunWith(AppTestRunner.class)
public class AlarmTest {
    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Device.startProviders();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reminder_enable", true)
                .putString("reminder_money", "3").putString("reminder_hour", "2").commit();
    }

    /** Caches a draw whose next cutoff is hoursAhead from now, with the given jackpot. */
    private Calendar cache(int hoursAhead, String jackpot) {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.HOUR_OF_DAY, hoursAhead);
        // The cutoff sits at field 13 and the jackpot at field 14 of the comma list; the fields
        // before them are fixed filler. The US locale keeps the AM/PM marker in English.
        Device.prefs().edit().putString("cache", "1,1/1/2024,1,2,3,4,5,6,7,x,1/1,1/1,1/1,"
                + new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(cutoff.getTime()) + "," + jackpot).commit();
        return cutoff;
    }

    private void receive(String action) {
        new TimeAlarm().onReceive(context, new Intent(action));
        // Idling the main looper runs whatever the receiver posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void reminderFiresHoursBeforeTheCutoffAndPostsTheJackpot() throws Exception {
        Calendar cutoff = cache(48, "$100000000");
        AlarmScheduler.scheduleReminder(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        cutoff.add(Calendar.HOUR_OF_DAY, -2);
        // Comparing whole minutes absorbs the seconds dropped by the hh:mm format. Example: a
        // cutoff at 15:42:30 is stored as 15:42, and the alarm two hours earlier falls in minute
        // 13:42.
        assertEquals(cutoff.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("brirovel.marksix.ALARM", fired.getAction());
        // Vibrate on, sound left off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reminder_vibrate", true).commit();
        new TimeAlarm().onReceive(context, fired);
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The title turns $100000000 into 1億 ahead of the fixed phrase.
        assertEquals("今期彩金有成1億! 運氣話來就來啦! 記得買啦!", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, posted.get(0).defaults);
    }

    @Test
    public void noReminderWhenOffShortOrPast() {
        // $10000000 falls short of what reminder_money "3" lets through, while $50000000 further
        // down passes.
        cache(48, "$10000000");
        AlarmScheduler.scheduleReminder(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A cutoff one hour away puts the two-hours-early alarm in the past, so nothing is
        // scheduled.
        cache(1, "$50000000");
        AlarmScheduler.scheduleReminder(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        cache(48, "$50000000");
        AlarmScheduler.scheduleReminder(context);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Turning the reminder off must also cancel the alarm that was just set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reminder_enable", false).commit();
        AlarmScheduler.scheduleReminder(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void jackpotTextKeepsTheLeadingUnit() {
        // Only the leading digit and its unit are kept: 250000000 gives 2億, 35000000 gives 3千萬,
        // 1500000 gives 1百萬, and anything under a million gives empty text.
        String[] jackpots = {"$250000000", "$35000000", "$1500000", "$900000"};
        String[] texts = {"今期彩金有成2億", "今期彩金有成3千萬", "今期彩金有成1百萬", ""};
        for (int i = 0; i < 4; i++) {
            cache(48, jackpots[i]);
            TimeAlarm alarm = new TimeAlarm();
            // ALARM_SETTING makes the receiver read the cached jackpot, which jackpotText then
            // formats.
            alarm.onReceive(context, new Intent("brirovel.marksix.ALARM_SETTING"));
            assertEquals(texts[i], alarm.jackpotText());
        }
    }

    @Test
    public void manifestRoutesEachActionToTimeAlarm() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "brirovel.marksix.ALARM",
                "brirovel.marksix.ALARM_SETTING", "brirovel.marksix.ALARM_MARKSIX", "brirovel.marksix.UPDATE_TIMER",
                "brirovel.marksix.UPDATE_SERVICE"}) {
            // setPackage limits the query to this app, and for every action the first match must
            // be TimeAlarm.
            assertEquals(action, TimeAlarm.class.getName(), context.getPackageManager()
                    .queryBroadcastReceivers(new Intent(action).setPackage(context.getPackageName()), 0)
                    .get(0).activityInfo.name);
        }
    }

    @Test
    public void bootAndSettingRefreshTheReminder() {
        cache(48, "$50000000");
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, alarms.getScheduledAlarms().size());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reminder_hour", "3").commit();
        receive("brirovel.marksix.ALARM_SETTING");
        // A second scheduling replaces the reminder rather than adding one, so the count stays at
        // 1.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void timerActionsScheduleTheNextPoll() throws Exception {
        Calendar cutoff = cache(5, "$50000000");
        // With the reminder off, the only alarm left is the poll's, so peekNextScheduledAlarm
        // finds it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reminder_enable", false).commit();
        receive("brirovel.marksix.UPDATE_TIMER");
        List<WorkInfo> timer = work("m6-timer-update-request");
        assertEquals(1, timer.size());
        // The WorkSpec is read on a separate thread and awaited. Its initialDelay is the time left
        // until one hour after the cutoff.
        long delay = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(context)
                .getWorkDatabase().workSpecDao().getWorkSpec(timer.get(0).getId().toString()).initialDelay).get();
        cutoff.add(Calendar.HOUR_OF_DAY, 1);
        // Example: a cutoff 5 h ahead gives a delay of about 6 h, compared in minutes, and the
        // alarm is set for that same moment.
        assertEquals((cutoff.getTimeInMillis() - System.currentTimeMillis()) / 60000, delay / 60000);
        assertEquals(cutoff.getTimeInMillis() / 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);

        // With a cutoff already past, ALARM_MARKSIX sets the next poll between 14 and 18 minutes
        // ahead, and it replaces the earlier alarm.
        cache(-1, "$50000000");
        receive("brirovel.marksix.ALARM_MARKSIX");
        long next = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(next > 14 * 60000 && next < 18 * 60000);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Only UPDATE_SERVICE queues the m6-schedule-update-w work.
        assertTrue(work("m6-schedule-update-w").isEmpty());
        receive("brirovel.marksix.UPDATE_SERVICE");
        assertFalse(work("m6-schedule-update-w").isEmpty());
    }
}
