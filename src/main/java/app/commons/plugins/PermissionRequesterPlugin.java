/*
 * Lets Dart request and check groups of Android runtime permissions and open the notification and
 * app settings screens. onMethodCall maps each request method to a permission group and a request
 * code. A request runs PermissionRequester on the current FragmentActivity and answers a map whose
 * "permission_status" is SUCCESS, ERROR or CANCEL, while a check answers a boolean. updateBinding
 * keeps the activity, and this object's registration as a permissions-result listener, in step
 * with the activity lifecycle. onRequestPermissionsResult forwards the system's results to
 * PermissionRequester's fragments.
 */
package app.commons.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.AppSettings;
import app.util.NotificationSettings;
import app.util.PermissionRequester;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequesterPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Set once in the static block: below API 16 only the write permission is requested, from API
     * 16 on both read and write.
     */
    public static String[] STORAGE_PERMISSIONS;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            STORAGE_PERMISSIONS = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        else
            STORAGE_PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    }

    public static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    public static final String[] MICROPHONE_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Each single-entry array forms a group that can be checked or requested by itself.
     */
    public MethodChannel channel;
    public Activity activity;
    /**
     * Kept so the listener can be removed from the old binding when a different binding, or null,
     * arrives.
     */
    public ActivityPluginBinding activityBinding;

    public final void setupChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "com.wecut.commons/permission_requester");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        updateBinding(binding);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The activity starts as null here and is filled in by updateBinding when an activity
        // attaches.
        setupChannel(null, flutterPluginBinding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromActivity() {
        updateBinding(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        updateBinding(null);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        activity = null;
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        updateBinding(binding);
    }

    @Override
    public void onMethodCall(MethodCall call, @NonNull Result result) {
        // Each request group has its own code from 10001 to 10004, all within the short range; the
        // gallery and storage methods share 10001 and the same permissions.
        switch (call.method) {
            case "requestStorageAuthorization":
                requestPermissions(result, (short) 10001, STORAGE_PERMISSIONS);
                break;
            case "requestLocationAuthorization":
                requestPermissions(result, (short) 10002, LOCATION_PERMISSIONS);
                break;
            case "requestCameraAuthorization":
                requestPermissions(result, (short) 10003, CAMERA_PERMISSIONS);
                break;
            case "requestMicrophoneAuthorization":
                requestPermissions(result, (short) 10004, MICROPHONE_PERMISSIONS);
                break;
            case "checkLocationAuthorization":
                result.success(hasPermissions(LOCATION_PERMISSIONS));
                break;
            case "checkCameraAuthorization":
                result.success(hasPermissions(CAMERA_PERMISSIONS));
                break;
            case "checkMicrophoneAuthorization":
                result.success(hasPermissions(MICROPHONE_PERMISSIONS));
                break;
            case "checkGalleryAuthorization":
                result.success(hasPermissions(STORAGE_PERMISSIONS));
                break;
            case "checkStorageAuthorization":
                result.success(hasPermissions(STORAGE_PERMISSIONS));
                break;
            case "requestGalleryAuthorization":
                requestPermissions(result, (short) 10001, STORAGE_PERMISSIONS);
                break;
            // These three hand the activity straight to the helpers and, except for the settings
            // query, reply null right after opening a screen.
            case "startNotificationSetting":
                NotificationSettings.open(activity);
                result.success(null);
                break;
            case "startPermManagement":
                AppSettings.openAppSettings(activity, false);
                result.success(null);
                break;
            case "currentUserNotificationSettings":
                result.success(NotificationSettings.getSettings(activity));
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * A non-null activity that is not a FragmentActivity makes this cast throw ClassCastException.
     */
    public final void requestPermissions(final Result result, short requestCode, String... permissions) {
        PermissionRequester.newInstance((FragmentActivity) activity)
                .setRequestCode(requestCode)
                .setPermissions(permissions)
                .request(new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> grantedPermissions) {
                        // SUCCESS is sent only when the granted list is non-empty.
                        if (!grantedPermissions.isEmpty()) {
                            Map<String, String> map = new HashMap<>();
                            map.put("permission_status", "SUCCESS");
                            result.success(map);
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<Pair<String, Boolean>> deniedPermissions) {
                        List<String> denied = new ArrayList<>();
                        // Only entries whose Boolean is true are collected; any such entry makes
                        // the reply ERROR, so [(CAMERA,false)] gives CANCEL.
                        for (Pair<String, Boolean> pair : deniedPermissions) {
                            if (pair.second) {
                                denied.add(pair.first);
                            }
                        }
                        if (!denied.isEmpty()) {
                            Map<String, String> map = new HashMap<>();
                            map.put("permission_status", "ERROR");
                            result.success(map);
                        } else {
                            Map<String, String> map = new HashMap<>();
                            map.put("permission_status", "CANCEL");
                            result.success(map);
                        }
                    }

                });
    }

    /**
     * The removal test reads the old activity, so it must run before activity is reassigned below;
     * it mirrors the FragmentActivity condition under which the listener was added.
     */
    public final void updateBinding(@Nullable ActivityPluginBinding binding) {
        if (activityBinding != binding) {
            if (activityBinding != null && activity != null && activity instanceof FragmentActivity) {
                activityBinding.removeRequestPermissionsResultListener(this);
            }
        }

        activityBinding = binding;

        if (binding != null) {
            activity = binding.getActivity();
            if (activity instanceof FragmentActivity) {
                binding.addRequestPermissionsResultListener(this);
            }
        } else {
            activity = null;
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning false here and at the end leaves the result free for other listeners as well.
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }

        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PermissionRequester.RequestFragment) {
                // Masking keeps the low 16 bits: 10001 passes through unchanged, while 65536 +
                // 10001 becomes 10001, matching the codes set in requestPermissions.
                fragment.onRequestPermissionsResult(requestCode & 0xFFFF, permissions, grantResults);
            }
        }

        return false;
    }

    /**
     * True only when every permission is granted; it stops at the first missing one, and an empty
     * array gives true.
     */
    public final boolean hasPermissions(String[] permissions) {
        boolean denied = false;
        for (String permission : permissions) {
            if (!PermissionRequester.isPermissionGranted(activity, permission)) {
                denied = true;
                break;
            }
        }
        return !denied;
    }
}
