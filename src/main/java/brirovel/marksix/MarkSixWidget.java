/*
 * Turns the comma-separated "cache" string into one RemoteViews and pushes it to every placed
 * instance at once. onUpdate and UpdateService both call updateWidgets, so there is a single
 * update path. Ball pictures are found by building a drawable name and reading that field from
 * R.drawable by reflection. formatNumber wraps the resulting id in a resource path for image
 * loading.
 */
package brirovel.marksix;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

/**
 * Home-screen widget: the draw held in "cache" (number, date and seven balls) on the background
 * that the "Skin" set by WidgetConfig gives, from 0 (opaque) to 5 (clear).
 */
public class MarkSixWidget extends AppWidgetProvider {
    private static final int[] ballViews = {R.id.wb1, R.id.wb2, R.id.wb3, R.id.wb4, R.id.wb5, R.id.wb6, R.id.wb7};

    /**
     * The drawable of ball 1 to 49: round balls, or square ones with theme 1. Text that is not
     * such a number gives the empty ball.
     */
    public static int getBallImageId(String number, int theme) {
        try {
            int n = Integer.parseInt(number.trim());
            // Example: "7" with theme 0 looks up the field ball07. A missing field falls into the
            // catch and gives bempty.
            if (n >= 1 && n <= 49)
                return R.drawable.class.getField(String.format("%s%02d", theme == 1 ? "square" : "ball", n)).getInt(null);
        } catch (NumberFormatException | ReflectiveOperationException e) {
            // not a ball number
        }
        return R.drawable.bempty;
    }

    /**
     * The same ball as a resource path that Picasso loads.
     */
    public static String formatNumber(String number, int theme) {
        return "android.resource://brirovel.marksix/" + getBallImageId(number, theme);
    }

    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MarkSixWidget.class));
        SharedPreferences prefs = context.getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        // Fields 0 and 1 are the draw number and the date, and fields 2 to 8 are the seven balls,
        // so at least nine fields are needed. Shorter text leaves the title and the balls unset,
        // and only the background is applied.
        String[] draw = TextUtils.split(prefs.getString("cache", ""), ",");
        // The alpha below works like this: skin 2 gives 255·3/5 = 153 and skin 5 gives 0, while
        // the low 24 bits keep the colour 0x202020.
        int skin = prefs.getInt("Skin", 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Skin 0 is the opaque background and each step up takes a fifth of it away.
        views.setInt(R.id.widget_root, "setBackgroundColor", (255 * (5 - skin) / 5) << 24 | 0x202020);
        if (draw.length > 8) {
            views.setTextViewText(R.id.widget_title, "第" + draw[0].trim() + "期 " + draw[1].trim());
            // The ball style follows the in-memory themeSetting at the moment of the update.
            for (int i = 0; i < 7; i++)
                views.setImageViewResource(ballViews[i], getBallImageId(draw[i + 2], MarkSixActivity.themeSetting));
        }
        manager.updateAppWidget(ids, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context);
    }

    /**
     * Started by WidgetConfig: updates every placed widget, then stops.
     */
    public static class UpdateService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            updateWidgets(this);
            // Stopping with its own startId lets a start that arrives in the meantime keep the
            // service running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
