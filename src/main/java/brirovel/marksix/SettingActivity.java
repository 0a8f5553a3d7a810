/*
 * Hosts the settings screen: it inflates the compact settings layout, logs a setting_view
 * analytics event and sets the screen title.
 */
package brirovel.marksix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingActivity extends AppCompatActivity {

	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_compact);
		
		analytics = FirebaseAnalytics.getInstance(this);
		analytics.logEvent("setting_view", null);
		setTitle(R.string.settings_title);

	}

}
