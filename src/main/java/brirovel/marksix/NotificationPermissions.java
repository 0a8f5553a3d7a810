/*
 * Static helpers for the POST_NOTIFICATIONS runtime permission. On API 33 (TIRAMISU) and later
 * they ask the system for its state. On older versions the permission counts as granted and no
 * rationale is shown. showPermissionDialog offers to open the app's notification settings page.
 */
package brirovel.marksix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class NotificationPermissions {
    /**
     * Public and not final, so any class can read or change this request code.
     */
    public static int notificationRequestCode = 111;
    public static boolean shouldShowPermissionRationale(Activity activity) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            int permissionCheckResult = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission);
            // True only when the permission is denied and the system says to explain it, which is
            // the case after the user has refused once without choosing to be asked no more.
            return permissionCheckResult == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        else {
            return false;
        }
    }
    public static boolean hasNotificationPermission(Activity activity) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            int permissionCheckResult = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission);
            return permissionCheckResult == PackageManager.PERMISSION_GRANTED;
        }
        else {
            /// Android 12 and below don't need this permission to send a notification.
            return true;
        }
    }
    /**
     * Builds a cancelable dialog with the caller's title and button labels. The positive button
     * opens system settings, and the negative button only cancels.
     */
    public static void showPermissionDialog(Activity activity, String title, String yes, String no) {
        android.content.DialogInterface.OnClickListener settingsListener = 
        new android.content.DialogInterface.OnClickListener() 
        {
            public void onClick(android.content.DialogInterface dialog, int which) 
            {
              dialog.dismiss();
              // EXTRA_APP_PACKAGE tells the settings screen which app's notification page to open.
              // Without it, the screen has no app to show.
              Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
              activity.startActivity(intent);
            }

        };
        
        
        android.content.DialogInterface.OnClickListener cancelListener = 
        new android.content.DialogInterface.OnClickListener() 
        {
            public void onClick(android.content.DialogInterface dialog, int which) 
            {
            	dialog.cancel();
            }

        };
        
        // The AppCompat AlertDialog needs the activity to use an AppCompat theme, or creating it
        // throws IllegalStateException.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton(yes, settingsListener);
        builder.setNegativeButton(no, cancelListener);
        
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
