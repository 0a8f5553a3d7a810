/*
 * Keeps a per-device activity counter in the user_app_prefs preferences and reports it to Firebase
 * Analytics about every five days; getReportActivityCount only reads the stored value.
 */
package brirovel.marksix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class ReportTracker {
    
    public static int getReportActivityCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences("user_app_prefs",0);
        int activity_cnt = settings.getInt("report_activity",0);
        return activity_cnt;
    }
    public static void updateReportActivity(Context context) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        SharedPreferences settings = context.getSharedPreferences("user_app_prefs",0);
        SharedPreferences.Editor editor = settings.edit();
        // On the first call no start time is stored, so it defaults to now and the difference is
        // zero.
        long activity_start_time=settings.getLong("report_start_time",System.currentTimeMillis());
        int activity_cnt = settings.getInt("report_activity",0);
        long now = System.currentTimeMillis();
        long diff = now - activity_start_time;
        long abs_diff = Math.abs(diff);
        // Each call made a day or more after the start time adds one, however many days have
        // passed: calls at 1.5 and 2 days give a count of 2. Math.abs lets a clock set backwards
        // also count.
        if(abs_diff>=DateUtils.DAY_IN_MILLIS) {
            activity_cnt++;
        }
        // At five days the count is sent, and both values restart from now and zero.
        if(abs_diff>=DateUtils.DAY_IN_MILLIS*5) {
            Bundle bundle = new Bundle();
            bundle.putString("activity_cnt",""+activity_cnt);
            bundle.putInt("count",activity_cnt);
            analytics.logEvent("userActivity", bundle);
            activity_start_time = now;
            activity_cnt = 0;
        }
        editor.putLong("report_start_time",activity_start_time);
        editor.putInt("report_activity",activity_cnt);
        editor.commit();
        
    }
    
}
