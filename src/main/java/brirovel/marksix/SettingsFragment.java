package brirovel.marksix;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void e1() {
        super.e1();
        // The listener registered in k1 is removed here, so changes are only seen between those
        // two calls.
        r2().j().unregisterOnSharedPreferenceChangeListener(this);
        Log.d(getClass().getSimpleName(), "updating alarm 2023");

        // Reminder scheduling and the update are redone every time this runs, whether or not a
        // setting changed.
        AlarmScheduler.scheduleReminder(B());
        AlarmScheduler.saveEnqueueTimestamp(B(), 0L);
        AlarmScheduler.enqueueUpdate(B());
    }

    public void requestNotificationPermission(SharedPreferences sp) {

        // k1 passes null, so this falls back to the fragment's preference store; the change
        // listener passes its own.
        if (sp == null) {
            sp = r2().j();
        }

        // Defaults to true, so permission is requested even if the key was never saved.
        boolean dailyReminders = sp.getBoolean("reminder_enable", true);

        if (dailyReminders) {
            if (!NotificationPermissions.hasNotificationPermission(B())) {
                // Permission is not granted
                // Should we show an explanation?
                if (!NotificationPermissions.shouldShowPermissionRationale(B())) {
                    B().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NotificationPermissions.notificationRequestCode);
                } else {
                    NotificationPermissions.showPermissionDialog(B(), l0(R.string.notifperm_msg),
                            l0(R.string.notifperm_yes), l0(R.string.notifperm_no));
                }
            }
        }
    }

    @Override
    public void k1() {
        super.k1();
        // Refreshes all five list keys on every k1 call.
        refreshPreference("reminder_money");
        refreshPreference("reminder_hour");
        refreshPreference("gold_setting");
        refreshPreference("url_setting");
        refreshPreference("theme_setting");

        r2().j().registerOnSharedPreferenceChangeListener(this);

        requestNotificationPermission(null);
    }

    public void refreshPreference(String key) {
        Preference preference = findPreference(key);
        // Keys with no matching preference, or ones that are not a ListPreference, are ignored, so
        // any changed key can be passed.
        if (preference instanceof ListPreference) {
            ListPreference prefList = (ListPreference) preference;
            prefList.Q0();
            preference.z0(prefList.Q0());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

        refreshPreference(key);

        if (key.equals("reminder_enable")) {
            requestNotificationPermission(sp);
        }
    }


}
