/*
 * Stores the id in the app's preferences file, where 0 means no id yet. The draw runs from 1 to
 * Integer.MAX_VALUE − 1, so a stored id is never 0 and is never drawn again.
 */
package brirovel.marksix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * The device id sent with the flags request: a positive number drawn once and kept, so it stays
 * the same for one device.
 */
public class DeviceId {
    public static int get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
        int id = prefs.getInt("device_id", 0);
        if (id == 0) {
            id = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
            prefs.edit().putInt("device_id", id).commit();
        }
        return id;
    }
}
