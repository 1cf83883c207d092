package app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationSettings {

    /**
     * Opens this app's notification settings screen, or its details screen before API 26.
     */
    public static void open(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
        } else {
            AppSettings.openAppSettings(activity, false);
        }
    }

    /**
     * Whether this app's notifications are enabled.
     */
    public static Boolean getSettings(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }
}
