/*
 * Starts MarkSixActivity against the local ResultsServer. It checks the four tabs and the screens
 * their buttons open, a reload that succeeds or fails, the legacy requests chosen by url_setting
 * "1", and that the "gk" flags are fetched at most once a day. start() waits until the static
 * MarkSixActivity.updating flag drops and "gk" is stored, so every test begins after start-up has
 * finished. reload() clicks the reload button and waits only for updating to drop.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MarkSixActivityTest {
    @Rule
    public final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        Device.startProviders();
    }

    private MarkSixActivity start() throws InterruptedException {
        MarkSixActivity activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        // Both conditions are needed: updating alone can be false before the flags fetch has
        // written "gk".
        Device.runUntil(() -> !MarkSixActivity.updating && !Device.prefs().getString("gk", "").isEmpty());
        return activity;
    }

    private void reload(MarkSixActivity activity) throws InterruptedException {
        activity.findViewById(R.id.reloadBtn).performClick();
        Device.runUntil(() -> !MarkSixActivity.updating);
    }

    @Test
    public void startShowsFourTabsAndButtonsOpenTheirScreens() throws Exception {
        MarkSixActivity activity = start();

        TabLayout tabs = activity.findViewById(R.id.indicator);
        String[] titles = {"最新一期", "過往百期", "發達金幣", "統計資料"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString().trim());
        // One fragment per tab must be attached after setup.
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        // Start-up records report_start_time in the separate "user_app_prefs" file, not in
        // Device.prefs().
        assertTrue(activity.getSharedPreferences("user_app_prefs", Context.MODE_PRIVATE).contains("report_start_time"));

        int[] buttons = {R.id.settingBtn, R.id.mapBtn, R.id.verifyBtn};
        Class<?>[] screens = {SettingActivity.class, LocationActivity.class, VerifyActivity.class};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is matched with
            // the screen at the same index.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void reloadStoresTheServersDrawAndTheTabsShowIt() throws Exception {
        MarkSixActivity activity = start();
        // Clearing everything start-up stored means cache and history can only come from this
        // reload.
        Device.prefs().edit().clear().commit();
        reload(activity);

        // "更新完成" ("update complete") is the success toast.
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.prefs().getString("cache", "").startsWith("24/020,14/02/2024,3,11,19,27,35,43,8,20,-/0,"));
        assertEquals(10, Device.prefs().getString("history", "").split("\n").length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reloadBtn).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.mdate)).getText().toString().startsWith("第24/020期"));
        ListView history = activity.findViewById(R.id.myListView);
        // The list has one row more than the ten history lines.
        assertEquals(10 + 1, history.getAdapter().getCount());
    }

    @Test
    public void reloadWithTheServerDownSaysItFailed() throws Exception {
        MarkSixActivity activity = start();
        server.stop();
        reload(activity);

        // The failure toast asks the user to check the network, and the button and progress bar
        // must be back to their idle state.
        assertEquals("更新失敗，請檢查網絡", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reloadBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void urlSettingOneTakesTheLegacyServersAnswers() throws Exception {
        // url_setting is set before the activity starts so start-up and reload both use the legacy
        // server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url_setting", "1").commit();
        MarkSixActivity activity = start();
        // The request log is cleared after start-up, so only the reload's requests (the v=5 and
        // v=12 queries and no data.txt) are checked.
        server.requests().clear();
        reload(activity);
        assertTrue(server.requests().containsAll(List.of("http://legacy-server.example/marksix.php?v=5",
                "http://legacy-server.example/marksix.php?v=12")));
        assertTrue(server.requests().stream().noneMatch(request -> request.contains("data.txt")));
        assertTrue(Device.prefs().getString("cache", "").startsWith("24/020,"));
    }

    @Test
    public void flagsAreFetchedOnceADay() throws Exception {
        start();
        // The first 24 characters of the server's flags answer show they were fetched and stored.
        assertEquals("{\"stat_ad_enable\":false,", Device.prefs().getString("gk", "").substring(0, 24));
        // Only the day of the month is stored as the fetch marker.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Device.prefs().getInt("gk_last_update_day", 0));

        // Replacing the flags with "{}" on the same day and starting again must leave "{}",
        // proving no second fetch took place.
        Device.prefs().edit().putString("gk", "{}").commit();
        Robolectric.buildActivity(MarkSixActivity.class).setup();
        Device.runUntil(() -> !MarkSixActivity.updating);
        assertEquals("{}", Device.prefs().getString("gk", ""));
    }
}
