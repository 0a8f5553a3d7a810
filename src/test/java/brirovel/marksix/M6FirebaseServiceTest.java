/*
 * Checks how M6FirebaseService handles push messages routed by topic. A "front_news" message
 * stores its Base64 payload decoded, and a "news" message with a complete draw stores it under
 * "cache" and "history", sends one launcher badge broadcast, sets the reminder alarm and enqueues
 * the unique "m6-schedule-update-w" work. The helpers build each RemoteMessage from key/value
 * pairs, build a draw string whose cutoff always lies two days ahead, and collect only the badge
 * broadcasts. Each test gets a freshly created service after the providers are started.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(AppTestRunner.class)
public class M6FirebaseServiceTest {
    private Context context;
    private M6FirebaseService service;

    @Before
    public void setUp() throws Exception {
        Device.startProviders();
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(M6FirebaseService.class).create().get();
    }

    /**
     * Extras are read as key/value pairs, so ("latest", a, "last10", b) adds two extras; an odd
     * count throws at data[i + 1]. The sender is written as "/topics/<topic>", which is the form
     * the service is given for topic messages.
     */
    private void receive(String topic, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/" + topic);
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * The full draw splits into 15 comma fields: number, date, seven balls, "x", three prize
     * fields, the cutoff (its space and AM/PM contain no comma) and the "$50000000" jackpot.
     * draw(14) therefore drops only the jackpot. The cutoff is two days ahead so the draw never
     * counts as due.
     */
    private String draw(int fields) {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, 2);
        String draw = "24/030,05/03/2024,1,2,3,4,5,6,7,x,-/0,1/1,1/1,"
                + new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(cutoff.getTime()) + ",$50000000";
        return "BRIROVEL_MARKSIX@" + String.join(",", List.of(draw.split(",")).subList(0, fields));
    }

    /**
     * Only badge-count broadcasts are kept, so other broadcasts the service sends do not change
     * the counts below.
     */
    private List<Intent> badges() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void frontNewsStoresTheDecodedNews() {
        String news = "[{\"title\":\"頭條\"}]";
        // NO_WRAP keeps the Base64 on one line; the stored value must be the original JSON,
        // Chinese title included, so UTF-8 decoding is covered too.
        receive("front_news", "all", Base64.encodeToString(news.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals(news, Device.prefs().getString("front_news", ""));
    }

    @Test
    public void newsStoresTheDrawShowsTheBadgeAndReschedules() throws Exception {
        // The reminder is on with hour "2": a cutoff two days away minus two hours is still in the
        // future, so exactly one alarm is expected.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reminder_enable", true)
                .putString("reminder_money", "3").putString("reminder_hour", "2").commit();
        // The "last10" draws are joined by '#' after the marker; they are expected back as one
        // newline-separated string with the marker removed.
        receive("news", "latest", draw(15), "last10", "BRIROVEL_MARKSIX@24/030,05/03/2024,1,2,3,4,5,6,7#24/029,02/03/2024,8,9,10,11,12,13,14");

        assertTrue(Device.prefs().getString("cache", "").startsWith("24/030,05/03/2024,1,2,3,4,5,6,7,x,"));
        assertEquals("24/030,05/03/2024,1,2,3,4,5,6,7\n24/029,02/03/2024,8,9,10,11,12,13,14",
                Device.prefs().getString("history", ""));
        assertEquals(1, badges().size());
        assertEquals(1, badges().get(0).getIntExtra("badge_count", -1));
        assertEquals(1, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("m6-schedule-update-w").get().isEmpty());
    }

    @Test
    public void aDrawWithoutFifteenFieldsChangesNothing() throws Exception {
        // Two rejected messages: one with only 14 fields, and one with all 15 fields but no "@"
        // marker. Neither may write a cache, badge or update work.
        receive("news", "latest", draw(14), "last10", "BRIROVEL_MARKSIX@24/030,05/03/2024,1,2,3,4,5,6,7#more");
        receive("news", "latest", draw(15).replace("@", ""), "last10", "BRIROVEL_MARKSIX@24/030,05/03/2024,1,2,3,4,5,6,7");
        assertEquals("", Device.prefs().getString("cache", ""));
        assertTrue(badges().isEmpty());
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("m6-schedule-update-w").get().isEmpty());
    }
}
