package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class MarkSixActivityTest {
    @Before
    public void setUp() throws Exception {
        Device.startProviders();
    }

    @Test
    public void startShowsFourTabsAndButtonsOpenTheirScreens() {
        MarkSixActivity activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        TabLayout tabs = activity.findViewById(R.id.indicator);
        String[] titles = {"最新一期", "過往百期", "發達金幣", "統計資料"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString().trim());
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(3) instanceof StatsFragment);
        assertEquals(1, activity.getSharedPreferences("user_app_prefs", Context.MODE_PRIVATE).getAll().size() > 0 ? 1 : 0);

        int[] buttons = {R.id.settingBtn, R.id.mapBtn, R.id.verifyBtn};
        Class<?>[] screens = {SettingActivity.class, LocationActivity.class, VerifyActivity.class};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
