/*
 * Builds MarkSixActivity and History100Activity under Robolectric against StubServer, and stops
 * the server to force the offline and error paths. The history tab is read from the "history"
 * preference, while the past-100 screen loads from the server in the background, so each test
 * waits with Device.runUntil before reading a list.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class HistoryTest {
    @Rule
    public final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        Device.startProviders();
    }

    private String history(int lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines; i++)
            text.append(i == 0 ? "" : "\n").append("24/0").append(10 + i).append(",01/02/2024,1,2,3,4,5,6,").append(40 + i);
        return text.toString();
    }

    /** The history tab's list, with the given number of stored lines and no server to reload from. */
    private ListView historyTab(int lines) throws InterruptedException {
        // With the server stopped any reload fails, so the list shows only what is stored here.
        server.stop();
        Device.prefs().edit().putString("history", history(lines)).commit();
        MarkSixActivity activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        Device.runUntil(() -> !MarkSixActivity.updating);
        // Fragment index 1 is the history tab.
        return activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.myListView);
    }

    @Test
    public void historyTabListsStoredDrawsAndOpensThePast100() throws Exception {
        ListView list = historyTab(10);

        // Ten stored draws give ten rows plus one extra row, the entry that opens the past-100
        // screen.
        assertEquals(10 + 1, list.getAdapter().getCount());
        assertTrue(list.getChildCount() > 0);
        HistoryEntry first = (HistoryEntry) list.getAdapter().getItem(0);
        assertEquals("24/010期 (01/02/2024)", first.title);
        // The seventh ball, 40, becomes the special ball's path in the round style.
        assertEquals(MarkSixWidget.formatNumber("40", 0), first.image7);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("24/010期 (01/02/2024)", ((TextView) row.findViewById(R.id.ItemTitle)).getText().toString());

        // Tapping the extra row at position 10 must start History100Activity.
        list.getAdapter().getView(10, null, list).performClick();
        assertEquals(History100Activity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fewerThanTenLinesGiveNoRows() throws Exception {
        // With nine lines no draw rows appear, only the extra entry.
        assertEquals(1, historyTab(9).getAdapter().getCount());
    }

    @Test
    public void past100ListsTheServersRecordsInTheTheme() throws Exception {
        // themeSetting is static and outlives the test, so it is set back to 0 once loading is
        // done.
        MarkSixActivity.themeSetting = 1;
        History100Activity activity = Robolectric.buildActivity(History100Activity.class).setup().get();
        ListView list = activity.findViewById(R.id.myListView);
        Device.runUntil(() -> list.getAdapter() != null);
        MarkSixActivity.themeSetting = 0;

        assertEquals(20, list.getAdapter().getCount());
        assertTrue(list.getChildCount() > 0);
        HistoryEntry first = (HistoryEntry) list.getAdapter().getItem(0);
        assertEquals("24/020期 (14/02/2024)", first.title);
        // Under theme 1, ball 3 maps to the square drawable.
        assertEquals("android.resource://brirovel.marksix/" + R.drawable.square03, first.image1);
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_view).getVisibility());
        assertEquals(activity.getColor(R.color.theme_green),
                ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void past100ShowsTheErrorAndATapRetries() throws Exception {
        server.stop();
        History100Activity activity = Robolectric.buildActivity(History100Activity.class).setup().get();
        TextView message = activity.findViewById(R.id.message);
        Device.runUntil(() -> message.getText().length() > 0);
        assertEquals(activity.getString(R.string.loaderror), message.getText().toString());

        // Starting the rule again lets the tap on the progress view retry against a live server.
        server.before();
        activity.findViewById(R.id.progressbar_view).performClick();
        ListView list = activity.findViewById(R.id.myListView);
        Device.runUntil(() -> list.getAdapter() != null);
        assertEquals(20, list.getAdapter().getCount());
    }
}
