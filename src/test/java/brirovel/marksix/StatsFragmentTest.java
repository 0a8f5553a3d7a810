/*
 * Checks that the statistics tab downloads stat.txt from the app server, saves it as statn.html in
 * the app's files directory, and loads it into the tab's WebView.
 */
package brirovel.marksix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(AppTestRunner.class)
public class StatsFragmentTest {
    @Rule
    public final StubServer server = new StubServer();

    @Test
    public void statsTabShowsTheDownloadedPage() throws Exception {
        Device.startProviders();
        // Flags with ssl off, already fetched today, so the app server's stats address is taken.
        Device.prefs().edit().putString("gk", "{\"ssl\":false}")
                .putInt("gk_last_update_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
        MarkSixActivity activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        // Fragment 3 is the statistics tab, the fourth of the four.
        View tab = activity.getSupportFragmentManager().getFragments().get(3).getView();
        File page = new File(activity.getFilesDir(), "statn.html");
        // Waits for three things: the file written, the webstub view replaced by a WebView, and
        // HTML loaded into it. Checking the view before casting avoids a ClassCastException while
        // it is still a stub.
        Device.runUntil(() -> page.exists() && tab.findViewById(R.id.webstub) instanceof WebView
                && shadowOf((WebView) tab.findViewById(R.id.webstub)).getLastLoadDataWithBaseURL() != null);

        assertTrue(server.requests().contains("https://app-server.example/static/stat.txt"));
        // The saved page must contain text from the server's answer, not an empty or default file.
        assertTrue(Files.readString(page.toPath()).contains("BRIROVEL"));
        WebView web = tab.findViewById(R.id.webstub);
        // "出現次數" ("number of appearances") must be in the HTML the WebView was given.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("出現次數"));
    }
}
