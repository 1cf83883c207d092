/*
 * Tests the permission_requester channel against Robolectric's shadows. Requests reply with a map
 * whose permission_status is SUCCESS, ERROR or CANCEL; checks reply with booleans; the settings
 * methods start an Activity and reply null. A request stays unanswered until its permission result
 * is delivered, so the request test feeds the result by hand to both the Activity and the engine.
 */
package app.commons.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import app.commons.FlutterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterPluginTest {
    private final FlutterHost host = new FlutterHost();
    /**
     * This is the shadow of the host's Activity, used to read the last permission request and the
     * intents that were started.
     */
    private final ShadowActivity activity = shadowOf(host.activity);

    /**
     * Unwraps permission_status from the map reply; a reply that is not a map fails with a
     * ClassCastException.
     */
    private Object status(FlutterHost.Reply reply) throws Exception {
        return ((Map<?, ?>) reply.await()).get("permission_status");
    }

    @Test
    public void request_alreadyGranted_succeedsWithNoRequest() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("SUCCESS", status(host.send("permission_requester", "requestCameraAuthorization", null)));
        // A null last request shows that the answer came from the granted state, without asking
        // the user.
        assertNull(activity.getLastRequestedPermission());
    }

    @Test
    public void request_answersAsTheUserDoes() throws Exception {
        String[] camera = {Manifest.permission.CAMERA};
        // Each row holds the grant result, whether a rationale should show, and the expected
        // status. A denial with a rationale gives CANCEL, and a denial without one gives ERROR.
        Object[][] outcomes = {
                {PackageManager.PERMISSION_GRANTED, false, "SUCCESS"},
                {PackageManager.PERMISSION_DENIED, false, "ERROR"},
                {PackageManager.PERMISSION_DENIED, true, "CANCEL"}};
        for (Object[] outcome : outcomes) {
            // each on an Activity of its own, as the framework takes one request at a time
            FlutterHost fresh = new FlutterHost();
            shadowOf(fresh.activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], (Boolean) outcome[1]);
            FlutterHost.Reply reply = fresh.send("permission_requester", "requestCameraAuthorization", null);
            ShadowActivity.PermissionsRequest request = shadowOf(fresh.activity).getLastRequestedPermission();
            assertArrayEquals(camera, request.requestedPermissions);
            // The reply is still open until the permission result arrives.
            assertFalse(reply.done);
            int[] grants = {(Integer) outcome[0]};
            // The result goes to the Activity first and then to the engine, which hands it to the
            // registered plug-ins so the pending reply can complete.
            fresh.activity.onRequestPermissionsResult(request.requestCode, camera, grants);
            fresh.engine.onRequestPermissionsResult(request.requestCode, camera, grants);
            assertEquals(outcome[2], status(reply));
        }
        // No log line containing omitted may appear across the three requests.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("omitted")));
    }

    @Test
    public void check_isTrueOnlyWhenAllAreGranted() throws Exception {
        // The storage check is false with only read access granted; the gallery check is true once
        // write access is granted as well.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(false, host.send("permission_requester", "checkStorageAuthorization", null).await());
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, host.send("permission_requester", "checkGalleryAuthorization", null).await());
    }

    @Test
    public void startNotificationSetting_opensTheAppsNotificationSettings() throws Exception {
        assertNull(host.send("permission_requester", "startNotificationSetting", null).await());
        Intent intent = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The extra carries the Activity's package name, which is app.commons here.
        assertEquals("app.commons", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void startPermManagement_opensTheAppsDetailsSettings() throws Exception {
        assertNull(host.send("permission_requester", "startPermManagement", null).await());
        Intent intent = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // This is the package URI that AppSettings builds from the same package name.
        assertEquals(Uri.parse("package:app.commons"), intent.getData());
    }

    @Test
    public void currentUserNotificationSettings_tellsWhetherEnabled() throws Exception {
        // Notifications are enabled by default on the shadow manager, and turning them off flips
        // the reply to false.
        assertEquals(true, host.send("permission_requester", "currentUserNotificationSettings", null).await());
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals(false, host.send("permission_requester", "currentUserNotificationSettings", null).await());
    }
}
