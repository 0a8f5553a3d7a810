/*
 * One static call sets the decor view's background from themeSetting as it stands at call time, so
 * call it after that value is loaded.
 */
package brirovel.marksix;

import android.app.Activity;

/**
 * Applies MarkSixActivity.themeSetting (pref "theme_setting") to an activity: theme 1 gives the
 * green background, any other value the white one.
 */
public abstract class ThemeApplier {
    public static void applyTheme(Activity activity) {
        int color = MarkSixActivity.themeSetting == 1 ? R.color.theme_green : R.color.theme_white;
        activity.getWindow().getDecorView().setBackgroundColor(activity.getResources().getColor(color));
    }
}
