/*
 * Builds an application-details settings intent for the Activity's own package and starts it,
 * adding FLAG_ACTIVITY_NEW_TASK only when the caller asks for it.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettings {

    /**
     * Opens this app's details settings screen.
     */
    public static void openAppSettings(Activity activity, boolean newTask) {
        // The package scheme URI picks which app's screen opens, for example package:app.commons.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
}
