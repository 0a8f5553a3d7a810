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

@RunWith(AppTestRunner.class)
public class StatsFragmentTest {
    @Rule
    public final StubServer server = new StubServer();

    @Test
    public void statsTabShowsTheDownloadedPage() throws Exception {
        Device.startProviders();
        MarkSixActivity activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        View tab = activity.getSupportFragmentManager().getFragments().get(3).getView();
        File page = new File(activity.getFilesDir(), "statn.html");
        Device.runUntil(() -> page.exists() && tab.findViewById(R.id.webstub) instanceof WebView
                && shadowOf((WebView) tab.findViewById(R.id.webstub)).getLastLoadDataWithBaseURL() != null);

        assertTrue(Files.readString(page.toPath()).contains("BRIROVEL"));
        WebView web = tab.findViewById(R.id.webstub);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("出現次數"));
    }
}
