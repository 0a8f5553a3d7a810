/*
 * Checks VerifyActivity scoring hand-picked numbers against the cached draw (3, 11, 19, 27, 35,
 * 43, special 8). Row 0 shows the special number while a draw is cached, and each completed pick
 * adds a scored row. Picks saved from the long-press menu are kept in VdbHelper and come back
 * scored on restart, and deleting removes them. start() creates a fresh activity each time, so
 * restarting shows what was saved.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(AppTestRunner.class)
public class VerifyActivityTest {
    private VerifyActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Only the first 13 fields are cached; the draw number, date and balls are all scoring
        // needs.
        Device.prefs().edit().putString("cache", "24/020,14/02/2024,3,11,19,27,35,43,8,20,-/0,1/1,1/1").commit();
        start();
    }

    private void start() {
        activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        list = activity.findViewById(R.id.vlist);
    }

    private void pick(int... numbers) {
        // Each number is a button with id "inputb" + n, looked up by name.
        for (int n : numbers)
            activity.findViewById(activity.getResources().getIdentifier("inputb" + n, "id", activity.getPackageName())).performClick();
    }

    private String row(int position, String key) {
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key).toString();
    }

    /**
     * The long-press listener is called directly with a null view, then the latest dialog's menu
     * item is clicked by index.
     */
    private void longPressAndChoose(int position, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void picksAreScoredAgainstTheCachedDraw() {
        assertEquals("特別號碼:8", row(0, "ItemTitle"));
        pick(3, 11, 19, 27, 35, 43);
        // The second 3 does not add a number, so this pick is 3, 11, 19, 27, 35, 8: five balls
        // plus the special is 中二奬.
        pick(3, 3, 11, 19, 27, 35, 8);
        pick(3, 11, 19, 1, 2, 4);
        pick(3, 11, 19, 8, 2, 4);
        pick(1, 2, 4, 5, 6, 7);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("中頭奬", row(1, "ItemTitle"));
        assertEquals("中二奬", row(2, "ItemTitle"));
        assertEquals("3, 11, 19, 27, 35, 8", activity.getEntryText(2));
        // Three balls pay $40, and three balls plus the special pays $320. 1, 2, 4, 5, 6, 7
        // matches nothing, so it shows 無中奬.
        assertEquals("中三個字($40)", row(3, "ItemTitle"));
        assertEquals("中三個半字($320)", row(4, "ItemTitle"));
        assertEquals("無中奬", row(5, "ItemTitle"));
    }

    @Test
    public void savedRowsComeBackScoredAndDeleteRemovesThem() {
        pick(3, 11, 19, 27, 35, 43);
        pick(3, 11, 19, 1, 2, 4);
        pick(1, 2, 4, 5, 6, 7);
        longPressAndChoose(1, 0);
        // A saved row is marked "."; unsaved rows have an empty mark.
        assertEquals(".", row(1, "ItemSaved"));
        assertEquals("", row(2, "ItemSaved"));
        longPressAndChoose(2, 1);
        // After item 1 on row 2, all three picks are stored.
        assertEquals(3, new VdbHelper(activity).getAllData().size());

        start();
        // After restart, the special-number row plus the three saved picks make four rows,
        // rescored as before.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("中頭奬", row(1, "ItemTitle"));
        assertEquals("中三個字($40)", row(2, "ItemTitle"));
        // Item 2 deletes the row from both the list and the database.
        longPressAndChoose(1, 2);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, new VdbHelper(activity).getAllData().size());
    }

    @Test
    public void withNoCachedDrawTheFirstPickCanBeSaved() {
        // Without a cached draw there is no special-number row, so the first pick is row 0.
        Device.prefs().edit().remove("cache").commit();
        start();
        pick(3, 11, 19, 27, 35, 43);
        longPressAndChoose(0, 1);
        assertEquals(".", row(0, "ItemSaved"));
        assertEquals(1, new VdbHelper(activity).getAllData().size());
    }
}
