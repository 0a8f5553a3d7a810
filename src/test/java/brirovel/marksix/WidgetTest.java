/*
 * Robolectric checks of the home-screen widget, each starting from a draw record cached in the
 * app's preferences and reading the views that the shadow AppWidgetManager holds. One test only
 * places a widget and reads its title. The other goes through the configuration activity and
 * checks its result, the saved skin and the service it starts, then runs that service by hand and
 * checks the redrawn title and background.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(AppTestRunner.class)
public class WidgetTest {
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // commit writes synchronously, so the record is stored before any widget below is created.
        Device.prefs().edit().putString("cache", "24/020,14/02/2024,3,11,19,27,35,43,8,20,-/0,1/1,1/1").commit();
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private String title(int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_title)).getText().toString();
    }

    @Test
    public void placedWidgetShowsTheCachedDraw() {
        int widget = widgets.createWidget(MarkSixWidget.class, R.layout.widget);
        assertEquals("第24/020期 14/02/2024", title(widget));
    }

    @Test
    public void configSavesTheSkinAndTheServiceShowsItOnTheWidget() {
        int widget = widgets.createWidget(MarkSixWidget.class, R.layout.widget);
        // The cache changes after the widget is placed, so the later title can only match if the
        // service reads this new record.
        Device.prefs().edit().putString("cache", "24/021,17/02/2024,1,2,3,4,5,6,7,1,-/0,1/1,1/1").commit();
        WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        config.findViewById(R.id.bg20).performClick();
        config.findViewById(R.id.my_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widget, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(4, Device.prefs().getInt("Skin", -1));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MarkSixWidget.UpdateService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records started services instead of running them, so the test builds
        // the service from the recorded intent and delivers one start command.
        Robolectric.buildService(MarkSixWidget.UpdateService.class, started).create().startCommand(0, 1);
        assertEquals("第24/021期 17/02/2024", title(widget));
        View root = widgets.getViewFor(widget);
        // The cast fails the test if the background is not a plain ColorDrawable.
        assertEquals(51, ((ColorDrawable) root.getBackground()).getAlpha());
    }
}
