/*
 * Exercises the lucky tab (fragment 2 of MarkSixActivity) and LuckyBDayActivity under Robolectric:
 * the number buttons, save and share, the gold_setting mode, the birthday wheels and the rating
 * that DateProfile drives. The expected rating is recomputed here from two DateProfile objects, so
 * it changes with today's date but must still match.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import kankan.wheel.widget.WheelView;

@RunWith(AppTestRunner.class)
public class LuckyTest {
    private MarkSixActivity activity;
    private View tab;
    /**
     * Four rows of six buttons, indexed row × 6 + column.
     */
    private final int[] buttonIds = {R.id.mf11, R.id.mf12, R.id.mf13, R.id.mf14, R.id.mf15, R.id.mf16,
            R.id.mf21, R.id.mf22, R.id.mf23, R.id.mf24, R.id.mf25, R.id.mf26,
            R.id.mf31, R.id.mf32, R.id.mf33, R.id.mf34, R.id.mf35, R.id.mf36,
            R.id.mf41, R.id.mf42, R.id.mf43, R.id.mf44, R.id.mf45, R.id.mf46};

    @Before
    public void setUp() throws Exception {
        Device.startProviders();
        // A draw that is not due, so that start-up does not reload.
        Device.prefs().edit().putString("cache", "1,1/1/2024,1,2,3,4,5,6,7,x,1/1,1/1,1/1,01/01/2099 09:15 PM,$10").commit();
    }

    private void start(String goldSetting) throws InterruptedException {
        // gold_setting is written before the activity is built so that the tab reads it when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gold_setting", goldSetting).commit();
        activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        Device.runUntil(() -> true);
        tab = activity.getSupportFragmentManager().getFragments().get(2).getView();
    }

    private Button button(int index) {
        return tab.findViewById(buttonIds[index]);
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void tapsRevealNumbersThatSaveAndShareAsSix() throws Exception {
        start("0");
        Set<String> numbers = new HashSet<>();
        for (int i = 0; i < 24; i++) {
            assertEquals("", button(i).getText().toString());
            button(i).performClick();
            numbers.add(button(i).getText().toString());
        }
        // 24 distinct texts show that no number repeats across the grid.
        assertEquals(24, numbers.size());

        tab.findViewById(R.id.magain).performClick();
        for (int i = 0; i < 24; i++)
            assertEquals("", button(i).getText().toString());

        button(0).performClick();
        tab.findViewById(R.id.msave).performClick();
        assertEquals("老友，少過六個數喎!", ShadowToast.getTextOfLatestToast());
        // Button 0 is still showing, so these six taps make seven numbers.
        for (int i = 1; i < 7; i++)
            button(i).performClick();
        tab.findViewById(R.id.msave).performClick();
        assertEquals("老友，多過六個數喎!", ShadowToast.getTextOfLatestToast());
        // Neither refused save writes a row to VdbHelper's store.
        assertEquals(0, new VdbHelper(activity).getAllData().size());

        tab.findViewById(R.id.magain).performClick();
        // Indices 0, 4, 8, 12, 16 and 20 pick six numbers spread over all four rows.
        for (int i = 0; i < 6; i++)
            button(i * 4).performClick();
        tab.findViewById(R.id.msave).performClick();
        assertEquals("已儲存!", ShadowToast.getTextOfLatestToast());
        String saved = (String) new VdbHelper(activity).getAllData().get(0);
        assertEquals(6, saved.split(", ").length);
        // Saved numbers are joined by a comma and a space, starting with button 0's number.
        assertEquals(button(0).getText().toString(), saved.split(", ")[0]);

        tab.findViewById(R.id.shareBtn).performClick();
        // The share goes through a chooser, so the text sits in the wrapped EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("#我的幸運號碼# \n" + saved, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goldSettingOneRevealsAWholeSortedRow() throws Exception {
        start("1");
        for (int row = 0; row < 4; row++) {
            // Tapping column 2 fills the whole row, and each number must be above the one before
            // it and at most 49.
            button(row * 6 + 2).performClick();
            Set<Integer> distinct = new HashSet<>();
            int last = 0;
            for (int col = 0; col < 6; col++) {
                int number = Integer.parseInt(button(row * 6 + col).getText().toString());
                assertTrue(number > last && number <= 49);
                last = number;
                distinct.add(number);
            }
            assertEquals(6, distinct.size());
        }
    }

    @Test
    public void birthdayFormReturnsTheDateAndTheTabShowsItsSign() throws Exception {
        start("0");
        String before = text(R.id.lucky5_no);
        tab.findViewById(R.id.inputbday).performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(LuckyBDayActivity.class.getName(), form.getComponent().getClassName());

        LuckyBDayActivity bday = Robolectric.buildActivity(LuckyBDayActivity.class, form).setup().get();
        assertTrue(bday.getActionBar().isShowing());
        assertEquals(bday.getString(R.string.input_hints), bday.getActionBar().getTitle().toString());
        WheelView year = bday.findViewById(R.id.year);
        WheelView month = bday.findViewById(R.id.month);
        WheelView day = bday.findViewById(R.id.day);
        // Item 60 gives 1980 and month item 0 gives January; day item 30 is the 31st.
        year.setCurrentItem(60);
        month.setCurrentItem(0);
        day.setCurrentItem(30);
        month.setCurrentItem(1);
        // Switching to February clamps the day to item 28, the 29th, since 1980 is a leap year,
        // and asking for item 29 afterwards is clamped the same way.
        assertEquals(28, day.getCurrentItem());
        assertEquals("29", ((TextView) day.getChildAt(0)).getText().toString());
        day.setCurrentItem(29);
        assertEquals(28, day.getCurrentItem());
        ((WheelView) bday.findViewById(R.id.hour)).setCurrentItem(14);
        ((WheelView) bday.findViewById(R.id.mins)).setCurrentItem(7);
        bday.findViewById(R.id.lucky5_form_ok).performClick();
        Intent result = shadowOf(bday).getResultIntent();
        // Month, hour and minute are not zero-padded in the returned text.
        assertEquals("1980/2/29 14:7:00", result.getStringExtra("BDAY"));

        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, result);
        assertEquals("1980/2/29 14:7:00", Device.prefs().getString("BDAY", ""));
        String title = text(R.id.lucky5_no);
        // The title may show either the star sign or the year's animal, so both are accepted.
        assertTrue(title, title.equals("今期運程 雙魚座") || title.equals("今期運程 猴年"));
        assertNotEquals(before, title);
        assertEquals("輸入生日 ****-02-29 02", text(R.id.inputbday));
        // The five numbers that the rating counts add the birthday's to today's.
        DateProfile born = new DateProfile(320652420000L);
        DateProfile today = new DateProfile(System.currentTimeMillis());
        int hits = 0;
        // Each of the five positions scores one star when the birthday's luck plus today's bonus
        // reaches the two ball numbers added together.
        for (int i = 0; i < 5; i++)
            if (born.luckScore() + today.luckBonus(born.signIndex()) >= today.ballNumbers()[i] + born.ballNumbers()[i])
                hits++;
        assertEquals(hits, ((RatingBar) tab.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void birthdaysGiveTheirOwnSigns() {
        // 1980-02-29 14:07 and 1975-08-10 09:30 in Hong Kong time.
        DateProfile leap = new DateProfile(320652420000L);
        DateProfile summer = new DateProfile(176866200000L);
        // 29 February: month 1 and 29 ≥ 19 give 雙魚座; 1980 − 2020 = −40 gives 8, 猴.
        assertEquals("雙魚座", leap.primarySign());
        assertEquals("猴年", leap.secondarySign());
        // 10 August: 10 < 23 keeps index 7, 獅子座; 1975 − 2020 = −45 gives 3, 兔.
        assertEquals("獅子座", summer.primarySign());
        assertEquals("兔年", summer.secondarySign());
        // Day 60 at 14:00 gives (420 + 1980 + 14) % 60 + 10 = 24, while day 222 at 09:00 gives
        // (1554 + 1975 + 9) % 60 + 10 = 68.
        assertNotEquals(leap.luckScore(), summer.luckScore());
    }
}
