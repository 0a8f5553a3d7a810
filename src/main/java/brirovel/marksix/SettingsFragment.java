/*
 * Preference fragment for the settings screen, loaded from the pref XML, that keeps each list
 * preference's summary showing its chosen entry. Between onResume and onPause it listens for
 * changes, refreshing the changed summary and asking for notification permission when reminders
 * are turned on. On pause it reschedules the reminder, saves 0 as the enqueue timestamp and
 * enqueues an update, so edited settings are applied on leaving.
 */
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
    public void onPause() {
        super.onPause();
        // The listener registered in onResume is removed here, so changes are only seen between those
        // two calls.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        Log.d(getClass().getSimpleName(), "updating alarm 2023");

        // Runs on every pause, whether or not any setting changed.
        AlarmScheduler.scheduleReminder(getActivity());
        AlarmScheduler.saveEnqueueTimestamp(getActivity(), 0L);
        AlarmScheduler.enqueueUpdate(getActivity());
    }

    /**
     * Does nothing when reminder_enable is off (it defaults to on) or when notification permission
     * is already granted. Otherwise it asks the system directly, or first shows the explanation
     * dialog when a rationale should be shown.
     */
    public void requestNotificationPermission(SharedPreferences sp) {

        // onResume passes null, so this falls back to the fragment's preference store; the change
        // listener passes its own.
        if (sp == null) {
            sp = getPreferenceManager().getSharedPreferences();
        }

        boolean dailyReminders = sp.getBoolean("reminder_enable", true);

        if (dailyReminders) {
            if (!NotificationPermissions.hasNotificationPermission(getActivity())) {
                // Permission is not granted
                // Should we show an explanation?
                if (!NotificationPermissions.shouldShowPermissionRationale(getActivity())) {
                    getActivity().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NotificationPermissions.notificationRequestCode);
                } else {
                    NotificationPermissions.showPermissionDialog(getActivity(), getString(R.string.notifperm_msg),
                            getString(R.string.notifperm_yes), getString(R.string.notifperm_no));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes all five list keys on every onResume call.
        refreshPreference("reminder_money");
        refreshPreference("reminder_hour");
        refreshPreference("gold_setting");
        refreshPreference("url_setting");
        refreshPreference("theme_setting");

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        requestNotificationPermission(null);
    }

    /**
     * The summary becomes the label of the list's current value. A key with no matching
     * preference, or one that is not a list, is left unchanged.
     */
    public void refreshPreference(String key) {
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference prefList = (ListPreference) preference;
            preference.setSummary(prefList.getEntry());
        }
    }

    /**
     * Only reminder_enable re-runs the permission check, and switching it off makes that check
     * return at once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

        refreshPreference(key);

        if (key.equals("reminder_enable")) {
            requestNotificationPermission(sp);
        }
    }


}
