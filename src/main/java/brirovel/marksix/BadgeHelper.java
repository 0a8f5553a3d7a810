/*
 * Builds one broadcast intent carrying the count, this package and the launcher activity name, and
 * sends it. isSupported asks the package manager whether any receiver is registered for that same
 * action, so a caller can skip setCount where nothing would hear it.
 */
package brirovel.marksix;

import android.content.Context;
import android.content.Intent;

/**
 * Badge helper: shows a count on the app's launcher icon through the launcher badge broadcast,
 * where a launcher listens for it.
 */
public class BadgeHelper {
    private static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private final Context context;

    public BadgeHelper(Context context) {
        this.context = context;
    }

    /** Whether a launcher on this device takes the badge broadcast. */
    public boolean isSupported(Context context) {
        return !context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION), 0).isEmpty();
    }

    /** Shows count on the launcher icon; 0 clears it. */
    public void setCount(int count) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // The class name is fixed text, so it must follow any rename of MarkSixActivity.
        intent.putExtra("badge_count_class_name", "brirovel.marksix.MarkSixActivity");
        context.sendBroadcast(intent);
    }
}
