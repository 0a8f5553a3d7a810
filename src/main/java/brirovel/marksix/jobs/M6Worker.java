/*
 * doWork runs fetch, then store, then notify, in that order. Both result strings are written to
 * preferences before any broadcast, so receivers and the widget read the new data.
 */
package brirovel.marksix.jobs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import brirovel.marksix.AlarmScheduler;
import brirovel.marksix.DataFetcher;
import brirovel.marksix.MarkSixWidget;
import brirovel.marksix.TimeAlarm;

/**
 * Background update queued by AlarmScheduler and TimeAlarm: fetches the results as a reload does,
 * refreshes the tabs and the widget, reschedules the reminder and schedules the next poll. A
 * failed fetch asks WorkManager to retry.
 */
public class M6Worker extends Worker {
    public M6Worker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        DataFetcher.initUserAgent(context);
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("MARKSIXWIDGET_Prefs",
                    Context.MODE_PRIVATE).edit();
            String results = DataFetcher.getResults();
            // An empty result keeps the value stored earlier rather than blanking it.
            if (!results.isEmpty())
                editor.putString("cache", results).commit();
            results = DataFetcher.getLatestResults();
            if (!results.isEmpty())
                editor.putString("history", results).commit();
        } catch (DataFetcher.ApiException e) {
            // A retry skips the broadcasts, the widget and the rescheduling. A cache committed
            // before a later failure stays stored.
            return Result.retry();
        }
        context.sendBroadcast(new Intent("brirovel.marksix.update_intent"));
        MarkSixWidget.updateWidgets(context);
        AlarmScheduler.scheduleReminder(context);
        // setClass makes the intent explicit, so only TimeAlarm receives it, and TimeAlarm
        // schedules the next poll.
        context.sendBroadcast(new Intent("brirovel.marksix.UPDATE_TIMER").setClass(context, TimeAlarm.class));
        return Result.success();
    }
}
