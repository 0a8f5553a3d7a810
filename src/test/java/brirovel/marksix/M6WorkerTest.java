/*
 * Runs the update work that AlarmScheduler enqueues against the local ResultsServer on a simulated
 * validated Wi-Fi network. A successful run must store the latest draw and ten history lines,
 * broadcast the update intent, redraw the home-screen widget and enqueue
 * "m6-timer-update-request". With the server stopped, the work must go back to ENQUEUED for a
 * retry with nothing cached, and enqueue requests less than 20 seconds apart are dropped. The
 * StubServer rule starts a fresh server for each test.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.appwidget.AppWidgetManager;

@RunWith(AppTestRunner.class)
public class M6WorkerTest {
    @Rule
    public final StubServer server = new StubServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Connectivity is faked through both the old NetworkInfo API and NetworkCapabilities with
        // INTERNET and VALIDATED, so a connected-network check made through either API finds a
        // network and the work can run.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Device.startProviders();
    }

    /**
     * Throws if no such work is enqueued yet (get(0) on an empty list); the waiting lambdas below
     * catch that and return false so polling goes on.
     */
    private WorkInfo update() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("m6-schedule-update-w").get().get(0);
    }

    @Test
    public void queuedUpdateStoresResultsRefreshesAndSchedulesTheNextPoll() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The widget exists before the work runs, so the update has a view to redraw and its title
        // can be read afterwards.
        int widget = widgets.createWidget(MarkSixWidget.class, R.layout.widget);
        AlarmScheduler.enqueueUpdateWork(context, false);
        Device.runUntil(() -> {
            try {
                // Waiting stops at SUCCEEDED, so a run that ends in FAILED or retries keeps the
                // loop waiting.
                return update().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                return false;
            }
        });

        assertEquals(WorkInfo.State.SUCCEEDED, update().getState());
        assertTrue(Device.prefs().getString("cache", "").startsWith("24/020,"));
        assertEquals(10, Device.prefs().getString("history", "").split("\n").length);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "brirovel.marksix.update_intent".equals(intent.getAction())));
        // The widget title is built as "第" + draw number + "期" + space + draw date, taken from the
        // server's latest draw.
        assertEquals("第24/020期 14/02/2024",
                ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_title)).getText().toString());
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("m6-timer-update-request").get().isEmpty());
    }

    @Test
    public void serverDownAsksForARetry() throws Exception {
        // Stopping first makes the very first attempt fail.
        server.stop();
        AlarmScheduler.enqueueUpdateWork(context, false);
        Device.runUntil(() -> {
            try {
                // WorkManager returns retried work to ENQUEUED with a higher attempt count, so
                // both together mark a finished failed attempt rather than work that has not run
                // yet.
                return update().getRunAttemptCount() > 0 && update().getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(WorkInfo.State.ENQUEUED, update().getState());
        assertTrue(update().getRunAttemptCount() > 0);
        assertEquals("", Device.prefs().getString("cache", ""));
    }

    @Test
    public void updatesAreQueuedAtMostOnceIn20Seconds() throws Exception {
        // A timestamp 10 s old is inside the 20 s window, so nothing is enqueued; after moving it
        // back to 21 s, enqueueUpdate adds exactly one work item.
        AlarmScheduler.saveEnqueueTimestamp(context, System.currentTimeMillis() - 10000);
        AlarmScheduler.enqueueUpdateWork(context, false);
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("m6-schedule-update-w").get().isEmpty());
        AlarmScheduler.saveEnqueueTimestamp(context, System.currentTimeMillis() - 21000);
        AlarmScheduler.enqueueUpdate(context);
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("m6-schedule-update-w").get().size());
    }
}
