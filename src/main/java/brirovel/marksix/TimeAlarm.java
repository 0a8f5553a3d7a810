/*
 * Handles the app's reminder and refresh broadcasts: each onReceive reloads the reminder settings
 * and the cached draw record from shared preferences, then branches on the intent action.
 * scheduleAlarm works out the next refresh time from the cached draw time and jackpot. It queues a
 * network-bound M6Worker job and a wake-up alarm for that same instant, and the alarm returns here
 * as the update-service action, which hands off to AlarmScheduler. Settings, boot and draw-alarm
 * actions reschedule reminders through AlarmScheduler. Any other action posts the jackpot reminder
 * notification. The instance fields hold per-broadcast state that onReceive fills first and later
 * methods read.
 */
package brirovel.marksix;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import brirovel.marksix.jobs.M6Worker;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeAlarm extends BroadcastReceiver {
    NotificationManager notificationManager;
    /**
     * Action flags, cleared at the start of every onReceive and set by the matching action checks.
     */
    private boolean settingrequest = false;
    private boolean m6alarm = false;
    private boolean boot_completed = false;
    private boolean reminder_enabled = false;
    private boolean reminder_sound = false;
    private boolean reminder_vibrate = false;
    /**
     * Jackpot threshold in dollars, the preference value times 10,000,000; -1 when the stored text
     * is not a number.
     */
    private int reminder_amount = -1;
    private int reminder_hour = -1;
    /**
     * Draw time text taken from field 13 of the "cache" record; empty when that field is missing
     * or shorter than two characters.
     */
    private String data_cache = null;
    private String data_timer = null;
    /**
     * Jackpot amount from field 14 of the "cache" record; -1 when missing, too short or not an
     * integer.
     */
    private int data_now = -1;

    /**
     * Uses a 12-hour clock with an AM/PM marker and the US locale, so the marker parses whatever
     * the device language is. Any exception, including one from a null string, gives null, which
     * scheduleAlarm treats as an unknown draw time.
     */
    public static Date parseDate(String date) {

        try {
            return new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the stored comma-separated record and returns only field 13, so callers get "" for
     * any key whose record has 13 or fewer fields or a one-character field 13.
     */
    public static String readCacheField(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        String retString = (prefs != null) ? prefs.getString(key, "") : null;
        if (retString != "") {
            String[] data = TextUtils.split(retString, ",");
            if (data.length > 13) {
                if (data[13].length() < 2) {
                    return "";
                } else {
                    return data[13];
                }

            }
        }
        return "";
    }

    /**
     * Integer division keeps only the leading unit: 250,000,000 gives 2億, 35,000,000 gives 3千萬,
     * 5,000,000 gives 5百萬. Below one million it returns "", so the notification title then starts
     * with "!".
     */
    public String jackpotText() {
        if (data_now >= 100000000) {

            return "今期彩金有成" + data_now / 100000000 + "億";
        } else if (data_now >= 10000000) {
            return "今期彩金有成" + data_now / 10000000 + "千萬";
        } else if (data_now >= 1000000) {
            return "今期彩金有成" + data_now / 1000000 + "百萬";
        } else {
            return "";
        }
    }

    public int getCachedInt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        String retString = (prefs != null) ? prefs.getString("cache", "") : null;

        if (retString != "") {
            String[] data = TextUtils.split(retString, ",");
            if (data.length > 14) {
                if (data[14].length() < 2) {
                    return -1;
                } else {
                    int ret = -1;
                    try {
                        // Strips the dollar sign first, so "$30000000" parses to 30000000; text
                        // that still isn't an int (or exceeds its range) leaves ret at -1.
                        ret = Integer.parseInt(data[14].replace("$", ""));
                    } catch (NumberFormatException nfe) {
                    }
                    return ret;

                }

            }
        }
        return -1;
    }

    public void loadPreferences(Context context) {
        // Get values from SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Make sure values exist
        if (prefs != null) {
            reminder_enabled = prefs.getBoolean("reminder_enable", false);
            reminder_sound = prefs.getBoolean("reminder_sound", false);
            reminder_vibrate = prefs.getBoolean("reminder_vibrate", false);
            // The money preference is stored as text in units of ten million: "3" becomes a
            // 30,000,000 threshold.
            String sAmount = prefs.getString("reminder_money", "0");
            int aNumber = -1;
            try {
                aNumber = Integer.parseInt(sAmount);
            } catch (NumberFormatException nfe) {
                reminder_amount = -1;
                aNumber = -1;
            }
            if (aNumber != -1) {
                reminder_amount = aNumber * 10000000;
            }
            // The hour preference is also stored as text and defaults to "1"; unparsable text sets
            // the field to -1.
            String sHour = prefs.getString("reminder_hour", "1");
            int hNumber = -1;
            try {
                hNumber = Integer.parseInt(sHour);
            } catch (NumberFormatException nfe) {
                reminder_hour = -1;
                hNumber = -1;
            }
            if (hNumber != -1) {
                reminder_hour = hNumber;
            }

        }
    }

    public void refreshWidget(Context context) {
        AlarmScheduler.scheduleReminder(context);
    }

    /**
     * Expects data_cache and data_now to be loaded already, as onReceive does before calling it.
     */
    public void scheduleAlarm(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentalarm = new Intent("brirovel.marksix.UPDATE_SERVICE");
        // FLAG_NO_CREATE returns an intent only if one is already registered, so this cancels a
        // pending refresh alarm without creating a new one.
        PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, intentalarm,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingUpdate != null) {
            alarmManager.cancel(pendingUpdate);
        }

        Calendar nowcalendar = Calendar.getInstance();
        Calendar alarmcalendar = Calendar.getInstance();
        Calendar pollcalendar = Calendar.getInstance();

        Date tdate = parseDate(data_cache);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);

        // rand is 0, 1 or 2, spreading polls over 15 to 17 minutes.
        int rand = (int) (Math.random() * 3);

        if (tdate == null) {
            alarmcalendar = (Calendar) nowcalendar.clone();
            alarmcalendar.add(Calendar.MINUTE, 15 + rand);

        } else { // parsed did
            alarmcalendar.setTime(tdate);
            // A past draw time or an unknown jackpot means a poll in 15–17 minutes; otherwise the
            // refresh is one hour after the draw. Example: a draw two hours ahead with a known
            // jackpot sets the alarm three hours ahead, so delaySec is 10800.
            if (alarmcalendar.before(nowcalendar) || data_now < 0) { //update timer now?
                pollcalendar.add(Calendar.MINUTE, 15 + rand);
                alarmcalendar = pollcalendar;
            } else {
                alarmcalendar.add(Calendar.HOUR, 1); //+1 hour
            }
        }

        int delaySec = (int)((alarmcalendar.getTimeInMillis() - nowcalendar.getTimeInMillis()) / 1000);
        // Guards the work delay so it is never negative; a negative delay becomes one minute.
        if (delaySec < 0) {
            delaySec = 60; // 1 min
        }
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The job waits for a network connection, and failed runs retry with exponential backoff
        // starting at 5 seconds.
        OneTimeWorkRequest timerWork = new OneTimeWorkRequest.Builder(M6Worker.class)
                .addTag("m6-timer-update")
                .setInitialDelay(delaySec, TimeUnit.SECONDS)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        5000,
                        TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        // REPLACE under a fixed unique name leaves only the latest request pending, so every
        // reschedule restarts the delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "m6-timer-update-request",
                ExistingWorkPolicy.REPLACE,
                timerWork);
        // FLAG_CANCEL_CURRENT replaces any existing intent for this action and request code; the
        // alarm fires at the same instant as the job and comes back as UPDATE_SERVICE.
        PendingIntent pendingAlarm = PendingIntent.getBroadcast(context, 0, intentalarm,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmcalendar.getTimeInMillis(), pendingAlarm);
        Log.d("MARKSIX", "Update ALARM Created=" + sdf.format(alarmcalendar.getTime()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("EVENT:" + intent.getAction());
        settingrequest = false;
        m6alarm = false;
        boot_completed = false;

        // These loads run before any branch because scheduleAlarm and jackpotText read the fields
        // they set.
        loadPreferences(context);
        data_cache = readCacheField(context, "cache");
        data_timer = readCacheField(context, "timer");

        data_now = getCachedInt(context);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            boot_completed = true;
            // After a reboot the receiver subscribes to the "news" messaging topic again.
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            Log.d("M6", "ONBOOT setup and subscribe topic");
        }
        if (intent.getAction().equals("brirovel.marksix.ALARM_SETTING")) {
            settingrequest = true;
        }

        // A draw alarm both reschedules the refresh and, through m6alarm, reaches refreshWidget
        // further down.
        if (intent.getAction().equals("brirovel.marksix.ALARM_MARKSIX")) {
            m6alarm = true;
            scheduleAlarm(context);
        }

        // A timer update only reschedules the refresh and returns before any reminder handling.
        if (m6alarm == false && intent.getAction().equals("brirovel.marksix.UPDATE_TIMER")) {
            scheduleAlarm(context); //schedule again
            return;

        }
        // Reached when the alarm set by scheduleAlarm fires; it only queues the update work.
        if (intent.getAction().equals("brirovel.marksix.UPDATE_SERVICE")) {
            AlarmScheduler.enqueueUpdateWork(context, false);
            return;

        }

        // Settings, boot and draw-alarm broadcasts reschedule reminders; any other action reaching
        // this point posts the reminder notification.
        if (settingrequest || m6alarm || boot_completed) {
            refreshWidget(context);
            return;
        } else {
            CharSequence name = "六合彩提示";
            String description = "六合彩提示";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel with an existing id does not reset the user's settings for it, so
            // creating it on every reminder is harmless.
            NotificationChannel channel = new NotificationChannel("0xm6", name, importance);
            channel.setDescription(description);
            ((NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = jackpotText() + "! 運氣話來就來啦! 記得買啦!";
            Intent notificationIntent = new Intent(context, MarkSixActivity.class);
            // Tapping the notification opens MarkSixActivity in a new task, clearing activities
            // above an existing instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_stat_m6);
            builder.setColor(context.getResources().getColor(R.color.status_bar_color));
            builder.setChannelId("0xm6");
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());
            Notification notification = builder.getNotification();

            // add lights, and sound and vibrate as the settings ask
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            if (reminder_sound)
                notification.defaults |= Notification.DEFAULT_SOUND;
            if (reminder_vibrate)
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            // The fixed id 1 makes each reminder replace the previous one instead of stacking.
            notificationManager.notify(1, notification);
        }
    }
}
