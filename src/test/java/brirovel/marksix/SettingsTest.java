/*
 * Drives SettingActivity and its SettingsFragment. List preferences show their chosen entry as the
 * summary, a theme choice is saved under "theme_setting", and the reminder and source keys are
 * present. Pausing the screen schedules the reminder alarm before the cached cutoff and enqueues
 * "m6-schedule-update-w". Turning reminder_enable on asks for POST_NOTIFICATIONS when the
 * permission is not granted. fragment() finds the fragment by the R.id.settings container.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Device.startProviders();
        context = RuntimeEnvironment.getApplication();
    }

    private SettingsFragment fragment(SettingActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void listsShowTheirEntryAndLeavingReschedules() throws Exception {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, 2);
        // A full 15-field draw whose cutoff is two days ahead, so a reminder two hours earlier is
        // still in the future.
        Device.prefs().edit().putString("cache", "1,1/1/2024,1,2,3,4,5,6,7,x,1/1,1/1,1/1,"
                + new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(cutoff.getTime()) + ",$50000000").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reminder_hour", "2")
                .putBoolean("reminder_enable", true).putString("reminder_money", "3").commit();
        // With the permission already granted, opening the screen with the reminder on must not
        // request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingsFragment settings = fragment(controller.get());

        // reminder_hour "2" is shown as 截止前兩小時 ("two hours before cutoff").
        assertEquals("截止前兩小時", settings.findPreference("reminder_hour").getSummary());
        ListPreference theme = settings.findPreference("theme_setting");
        theme.setValue("1");
        assertEquals("綠色", theme.getSummary());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("theme_setting", ""));
        for (String key : new String[]{"reminder_sound", "reminder_vibrate", "reminder_money", "gold_setting", "url_setting"})
            assertNotNull(key, settings.findPreference(key));
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());

        // Pausing is what triggers the reschedule checked below.
        controller.pause();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        cutoff.add(Calendar.HOUR_OF_DAY, -2);
        // Compared in whole minutes because the cached cutoff keeps no seconds. For example, a
        // cutoff of 14:37:52 is stored as 14:37, and an alarm at 12:37:00 falls in the same minute
        // as 12:37:52.
        assertEquals(cutoff.getTimeInMillis() / 60000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() / 60000);
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("m6-schedule-update-w").get().isEmpty());
    }

    @Test
    public void turningTheReminderOnAsksForNotifications() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reminder_enable", false).commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ((CheckBoxPreference) fragment(activity).findPreference("reminder_enable")).setChecked(true);
        // Setting the box on without the permission granted must request POST_NOTIFICATIONS as the
        // first requested permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
