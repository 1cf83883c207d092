/*
 * Requests Android runtime permissions through a retained, headless RequestFragment. The fragment
 * is found or added under TAG in the activity's FragmentManager, but only on the first access
 * through the lazy provider. Callers call setPermissions and optionally setRequestCode, then call
 * request. If every permission is already granted, request answers onGranted at once. Otherwise it
 * asks through the fragment, whose result is routed back to processResult. processResult splits
 * the answer into granted and denied lists, reports each list, logs a warning for denied
 * permissions that the manifest does not declare, and then drops the callback.
 */
package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("all")
public final class PermissionRequester {

    /**
     * Serves both as the log tag and as the tag under which the request fragment is stored and
     * looked up.
     */
    public static final String TAG = "c";
    public String[] permissions;
    public short requestCode;
    public Provider<PermissionRequester.RequestFragment> fragmentProvider;
    public PermissionRequester.PermissionCallback callback;
    /**
     * Shared by every instance and filled once per process from the manifest, on the first denial.
     */
    public static List<String> requestedPermissions;

    public PermissionRequester(FragmentActivity activity) {
        this.fragmentProvider = createFragmentProvider(activity.getSupportFragmentManager());
    }

    public static PermissionRequester newInstance(FragmentActivity activity) {
        return new PermissionRequester(activity);
    }

    /**
     * Starts from the standard self-permission check. On API 23 and above, when Build.BRAND
     * matches the brand string checked below and the permission maps to an app op, the result
     * becomes whether that op is MODE_ALLOWED for this app. Below API 23, a granted result is
     * confirmed again through PermissionChecker.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        int checkResult = ContextCompat.checkSelfPermission(context, permission);
        boolean isGranted = checkResult == PackageManager.PERMISSION_GRANTED;
        // Xiaomi: the permission's app op must be allowed as well.
        if (isGranted && "Xiaomi".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String op = AppOpsManager.permissionToOp(permission);
            if (!TextUtils.isEmpty(op)) {
                int mode = appOpsManager.checkOp(op, android.os.Process.myUid(), context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            }
        }

        if (isGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isGranted = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
        }

        return isGranted;
    }

    /**
     * Returns the permissions declared in this app's manifest. A null context, an unknown package
     * or a manifest with none gives an empty list.
     */
    public final List<String> loadRequestedPermissions(Context context) {
        if (context != null) {
            try {
                String packageName = context.getPackageName();
                PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                String[] permissions = pi.requestedPermissions;
                if (permissions != null && permissions.length > 0) {
                    return Collections.unmodifiableList(Arrays.asList(permissions));
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return new ArrayList<>();
    }

    /**
     * The fragment is looked up or added on the first get call and cached after that. get is
     * synchronized, so concurrent first calls add at most one fragment.
     */
    public final PermissionRequester.Provider<RequestFragment> createFragmentProvider(final FragmentManager fragmentManager) {
        return new PermissionRequester.Provider<RequestFragment>() {

            private PermissionRequester.RequestFragment fragment;

            public synchronized PermissionRequester.RequestFragment get() {
                if (this.fragment == null) {
                    this.fragment = findOrAddFragment(fragmentManager);
                }
                return this.fragment;
            }
        };
    }

    public final PermissionRequester.RequestFragment findOrAddFragment(FragmentManager fragmentManager) {
        RequestFragment fragment = (PermissionRequester.RequestFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionRequester.RequestFragment();
            // commitNow attaches the fragment immediately, so its context is available to request
            // right after and a later findFragmentByTag finds it.
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /**
     * Results whose request code differs from this instance's are ignored, and a null callback
     * means nothing is waiting. Entry i of permissions pairs with entry i of grantResults. A
     * denied permission is paired with true when the system would show no rationale, as after the
     * user chooses not to be asked again. One result can trigger both onGranted and onDenied, and
     * empty arrays trigger neither.
     */
    public final void processResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            Log.d(TAG, "PermissionRequester ignore requestCode: " + requestCode);
        } else {
            List<String> grantedPermissions = new ArrayList<>();
            List<Pair<String, Boolean>> permissionPairs = new ArrayList<>();
            if (this.callback == null) {
                return;
            }
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permission);
                } else {
                    boolean neverAsk = !this.fragmentProvider.get().shouldShowRequestPermissionRationale(permission);
                    permissionPairs.add(new Pair<>(permission, neverAsk));
                }
            }

            if (!grantedPermissions.isEmpty()) {
                Log.d(TAG, "onPermissionGranted: " + grantedPermissions);
                this.callback.onGranted(grantedPermissions);
            }

            if (!permissionPairs.isEmpty()) {
                Log.d(TAG, "onPermissionDenied: " + permissionPairs);
                this.callback.onDenied(permissionPairs);

                //check manifest
                if (requestedPermissions == null) {
                    requestedPermissions = loadRequestedPermissions(this.fragmentProvider.get().getContext());
                }
                for (final Pair<String, Boolean> permissionPair : permissionPairs) {
                    if (!requestedPermissions.contains(permissionPair.first)) {
                        Log.e(TAG, "Waring: You may have omitted " + permissionPair.first + " in manifest");
                    }
                }
            }

            // Cleared so a repeated result for the same code reaches no callback; the next request
            // sets a new one.
            this.callback = null;

        }
    }

    public PermissionRequester setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Throws if no permissions were set. Returns silently, without calling back, when the fragment
     * has no context yet. If any permission is missing, the whole set is requested again,
     * including those already granted; otherwise onGranted receives all of them at once. The
     * callback is stored before the request starts so processResult can find it.
     */
    public void request(PermissionRequester.PermissionCallback callback) {
        if (this.permissions == null || this.permissions.length == 0) {
            throw new IllegalArgumentException("permissions can not be null or empty");
        }
        Context context = this.fragmentProvider.get().getContext();
        if (context == null) {
            return;
        }

        boolean needCheck = false;
        for (String permission : this.permissions) {
            if (!isPermissionGranted(context, permission)) {
                needCheck = true;
                break;
            }
        }
        this.callback = callback;
        if (needCheck) {
            this.fragmentProvider.get().startRequest(this.permissions, this.requestCode, new PermissionRequester.ResultListener() {
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    processResult(requestCode, permissions, grantResults);
                }
            });
        } else {
            callback.onGranted(Arrays.asList(permissions));
        }

    }

    public PermissionRequester setRequestCode(short requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public static String getTag() {
        return TAG;
    }

    public static final class RequestFragment extends Fragment {

        public PermissionRequester.ResultListener callback;

        public RequestFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the stored listener across configuration changes, so a
            // result that arrives after a rotation still reaches processResult.
            this.setRetainInstance(true);
        }

        public void startRequest(String[] permissions, int requestCode, PermissionRequester.ResultListener callback) {
            this.callback = callback;
            super.requestPermissions(permissions, requestCode);
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionRequester.ResultListener callback = this.callback;
            // No listener means no request was started through startRequest, so the result is
            // dropped.
            if (callback == null) {
                return;
            }
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public interface ResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface PermissionCallback {
        void onGranted(List<String> granted);

        void onDenied(List<Pair<String, Boolean>> denied);
    }

    public interface Provider<V> {
        V get();
    }
}
