/*
 * Queues a network-bound background update run by M6Worker and sets a one-shot reminder alarm that
 * goes to TimeAlarm. Update requests are throttled through a timestamp in the default shared
 * preferences. enqueueUpdateWork asks shouldEnqueue, and only after it queues the work does it
 * record the time through saveEnqueueTimestamp. scheduleReminder reads the cached draw time, timer
 * and amount through TimeAlarm, and the user's reminder settings from preferences. It cancels a
 * stale alarm, then sets a new one some hours before the draw, but only when every setting is
 * valid and the cached amount is high enough.
 */
package brirovel.marksix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import brirovel.marksix.jobs.M6Worker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public abstract class AlarmScheduler {

    public static void enqueueUpdate(Context context) {
        enqueueUpdateWork(context, true);
    }

    /**
     * The timestamp is saved only after a request is queued, so a call that is throttled does not
     * extend the 20-second window. With ExistingWorkPolicy.KEEP, a new request is dropped while
     * unique work under the same name is still pending.
     */
    public static void enqueueUpdateWork(Context context, boolean update) {
        boolean enqueue = shouldEnqueue(context);

        if (!enqueue) {
            Log.d("M6WORK", "Not enqueue");
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Failed runs retry with exponential backoff starting at 10 seconds, and a run waits until
        // a network connection is available.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(M6Worker.class)
                .addTag("m6-update-worker")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInitialDelay(1000, TimeUnit.MILLISECONDS)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork("m6-schedule-update-w", ExistingWorkPolicy.KEEP, work);

        saveEnqueueTimestamp(context, System.currentTimeMillis());
    }

    public static void saveEnqueueTimestamp(Context context, long timestamp) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("enqueue_timestamp", timestamp);
        // commit writes synchronously, so a call to shouldEnqueue made right after this already
        // sees the new timestamp.
        edit.commit();
    }
    //20 seconds
    public static boolean shouldEnqueue(Context context) {
        final long timeThreshold = 20000;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long lastEnqueue = sp.getLong("enqueue_timestamp", 0);
        Log.d("M6Work", "shouldEnqeue:" + lastEnqueue);
        // The default of 0 lets the first call through. Example: last enqueue at 1,000,000 ms and
        // now 1,015,000 ms gives 15,000, which is not above 20,000, so nothing is queued. Math.abs
        // also blocks a call when the stored time lies less than 20 seconds in the future.
        return (Math.abs(lastEnqueue - System.currentTimeMillis())) > timeThreshold;
    }

    public static void scheduleReminder(Context context) {
        TimeAlarm ta = new TimeAlarm();
        String nextTime=TimeAlarm.readCacheField(context,"cache");
        String timer=TimeAlarm.readCacheField(context,"timer");
        int nextMoney=ta.getCachedInt(context);

        boolean enable=false;
        boolean sound=false;
        boolean vibrate=false;
        String money="0";
        String hour="1";

        int minMoney=-1;
        int nhour=-1;

        Intent intent2 = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            enable = prefs.getBoolean("reminder_enable",false);
            sound = prefs.getBoolean("reminder_sound",false);
            vibrate = prefs.getBoolean("reminder_vibrate",false);
            money = prefs.getString("reminder_money","0");
            try {
                minMoney = Integer.parseInt(money);
            } catch(NumberFormatException nfe) {

            }
            // The preference counts in units of 10,000,000 of the cached amount, so "3" becomes
            // 30,000,000. A value that does not parse leaves -1, skips this scaling and later
            // stops the reminder.
            if (minMoney!=-1) minMoney = minMoney*10000000;

            hour = prefs.getString("reminder_hour","1");
            try {
                nhour = Integer.parseInt(hour);
            } catch(NumberFormatException nfe) {

            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        intent2 = new Intent("brirovel.marksix.ALARM");
        intent2.setClass(context, TimeAlarm.class);
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so only an alarm
        // that was already set is cancelled. That happens when reminders are off or when the
        // cached draw time differs from the stored timer value.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                intent2, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (sender!=null) {

            if (enable == false||!nextTime.equals(timer)) {
                alarmManager.cancel(sender);
            }
        }


        // A setting or cached value that is missing or does not parse ends the method here, before
        // any new alarm is set.
        if (!enable||minMoney==-1||nhour==-1||nextMoney==-1||nextTime.isEmpty()) {
            Log.d("MARKSIX","REMINDER cancelled");
            return;
        }

        Date date = TimeAlarm.parseDate(nextTime);
        if (date == null) return;

        Calendar cnow = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The alarm fires nhour hours before the draw. For example, a draw at 21:30 with nhour 2
        // gives 19:30, and that time is skipped if it has already passed.
        c.add(Calendar.HOUR_OF_DAY,nhour * -1);
        if(c.before(cnow)){
            Log.d("MARKSIX","alarm time passed, skip!");
            return;
        }
        if (nextMoney < minMoney) {
            Log.d("MARKSIX","not enough $$, skip!");
            return;
        }
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code and intent,
        // so only one reminder alarm is outstanding. setAndAllowWhileIdle lets it fire during
        // device idle.
        PendingIntent sender2 = PendingIntent.getBroadcast(context, 0,
                intent2, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,c.getTimeInMillis(), sender2);
        Log.d("MARKSIX-OREO", "OneT ALARM Created! "+(new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)).format(c.getTime()));
    }

}
