/*
 * Checks the first tab's rendering of a cached draw. This covers the prize lines, next cutoff and
 * estimated jackpot, the switch to the Chinese-numeral jackpot, sharing, the about dialog, the
 * settings bell, and the app tray and news cards that the "gk" flags turn on. start() seeds the
 * flags and a draw, creates the activity and keeps fragment 0's view, which text() reads from by
 * id. The news tests also seed "front_news" before start() so the cards are built from it.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class RecentFragmentTest {
    private MarkSixActivity activity;
    private View recent;

    @Before
    public void setUp() throws Exception {
        Device.startProviders();
    }

    /** Starts on a cached draw that is not due, with the given flags already fetched today. */
    private void start(String gk) throws InterruptedException {
        // The cutoff is formatted the same way the draw's cutoff field is parsed, with the time to
        // the minute and AM/PM.
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, 2);
        String next = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(cutoff.getTime());
        // Marking "gk" as fetched today keeps start-up from replacing the flags the test passes
        // in.
        Device.prefs().edit().putString("gk", gk)
                .putInt("gk_last_update_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                .putString("cache", "24/100,01/03/2024,1,2,3,4,5,6,7,x,12000000/2,2340000/2,-/0," + next + ",$128000000")
                .commit();
        activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        Device.runUntil(() -> true);
        recent = activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private String text(int id) {
        return ((TextView) recent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCachedDrawAndSharesIt() throws Exception {
        start("{}");
        assertTrue(text(R.id.mdate).startsWith("第24/100期  3月1日"));
        // The prize field "12000000/2" is split into amount and winner count; the amount gets
        // thousands separators, giving 12,000,000 / 2 注中.
        assertEquals("頭 獎: 獎金 12,000,000 / 2 注中", text(R.id.mwin1));
        assertEquals("二 獎: 獎金 2,340,000 / 2 注中", text(R.id.mwin2));
        // A "-/0" prize field is shown as 無人中 ("nobody won") instead of an amount.
        assertEquals("三 獎: 無人中", text(R.id.mwin3));
        assertTrue(text(R.id.mnext).startsWith("下期截止售票: "));
        assertEquals("下期估計彩金: $128,000,000", text(R.id.mnprice));

        // Clicking the jackpot changes its form, but the text is only redrawn after the update
        // broadcast. 128,000,000 becomes 1億 (100,000,000) plus 2千8百萬 (28,000,000).
        recent.findViewById(R.id.mnprice).performClick();
        activity.sendBroadcast(new Intent("brirovel.marksix.update_intent"));
        Device.runUntil(() -> true);
        assertEquals("下期估計彩金: 1億2千8百萬", text(R.id.mnprice));

        recent.findViewById(R.id.shareBtn).performClick();
        // Sharing goes through a chooser; the ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text lists the six balls joined by ", " and the seventh ball as the special
        // number.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("中獎號碼:1, 2, 3, 4, 5, 6 特別號碼: 7"));
    }

    @Test
    public void chinesePriceFlagShowsTheChineseForm() throws Exception {
        start("{\"chinese_price\":true}");
        // With chinese_price set, the Chinese form is used from the first render, with no click
        // needed.
        assertEquals("下期估計彩金: 1億2千8百萬", text(R.id.mnprice));
    }

    @Test
    public void aboutDialogLinksTheTermsAndTheBellOpensSettings() throws Exception {
        start("{}");
        recent.findViewById(R.id.aboutBtn).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The neutral button opens the terms page as an intent carrying its address as data.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Device.runUntil(() -> true);
        assertEquals("http://developer-site.example/privacy-tc.html",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        assertEquals(View.VISIBLE, recent.findViewById(R.id.notitBtn).getVisibility());
        recent.findViewById(R.id.notitBtn).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flagsShowTheAppTrayAndTheNewsCards() throws Exception {
        // Three news items: the second has an empty description and the third only a title.
        Device.prefs().edit().putString("front_news", "[{\"title\":\"頭條\",\"desc\":\"內容\",\"link\":\"http://news.example/1\"},"
                + "{\"title\":\"第二\",\"desc\":\"\",\"link\":\"http://news.example/2\"},{\"title\":\"第三\"}]").commit();
        // front_news 2 limits the cards to two, so the third card stays GONE although three items
        // are stored.
        start("{\"app_tray_enable\":true,\"front_news\":2}");
        // The cards may appear after setup, so the test waits until the first one exists.
        Device.runUntil(() -> recent.findViewById(R.id.cardview1) != null);

        View tray = recent.findViewById(R.id.appBtn);
        assertEquals(View.VISIBLE, tray.getVisibility());
        // The tray button stands in the screen's upper half, so the popup opens below it.
        tray.performClick();
        int[] anchor = new int[2];
        tray.getLocationOnScreen(anchor);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's window y equals the anchor's top plus its height, i.e. directly below the
        // button.
        assertEquals(anchor[1] + tray.getHeight(), ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).y);
        popup.dismiss();
        assertEquals(View.VISIBLE, recent.findViewById(R.id.news_holder).getVisibility());
        assertEquals("頭條", text(R.id.cardview1_title));
        assertEquals(View.VISIBLE, recent.findViewById(R.id.cardview2).getVisibility());
        assertEquals(View.GONE, recent.findViewById(R.id.cardview3).getVisibility());
        recent.findViewById(R.id.cardview1).performClick();
        // Clicking a card opens its item's "link" as the intent data.
        assertEquals("http://news.example/1", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void fiveNewsFillTheFourCardsThereAre() throws Exception {
        // Five items with a limit of 5, but only four card views exist; the fourth card must show
        // the fourth item.
        Device.prefs().edit().putString("front_news", "[{\"title\":\"1\"},{\"title\":\"2\"},{\"title\":\"3\"},"
                + "{\"title\":\"4\"},{\"title\":\"5\"}]").commit();
        start("{\"front_news\":5}");
        Device.runUntil(() -> recent.findViewById(R.id.cardview4) != null);
        assertEquals("4", text(R.id.cardview4_title));
    }
}
