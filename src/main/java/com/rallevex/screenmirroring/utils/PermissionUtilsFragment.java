/*
 * Requests a batch of runtime permissions from a headless fragment and sends the outcome to one of
 * three optional callbacks. A caller gets the fragment through with(...), which reuses the
 * instance already attached under the class-name tag or adds a new one, chains the setters, then
 * calls requestPermissions; the system's answer comes back in onActivityResult. Denied permissions
 * are split into those the user can still be asked for and those the system will no longer prompt
 * for. Since one instance is shared per FragmentManager, callbacks left by an earlier caller stay
 * in place until they are overwritten.
 */
package com.rallevex.screenmirroring.utils;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionUtilsFragment extends Fragment implements ActivityResultCallback<Map<String, Boolean>> {
    /**
     * Registered in the field initializer, so registration happens while the fragment is being
     * constructed, as the Activity Result API requires. This fragment is itself the callback, so
     * every result lands in onActivityResult.
     */
    private final ActivityResultLauncher<String[]> permissionIntentResult = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this);

    PermissionDeniedCallback permissionDeniedCallback;
    PermissionNeverAskCallback permissionNeverAskCallback;
    PermissionProceedCallback permissionProceedCallback;

    public static PermissionUtilsFragment with(FragmentActivity activity) {
        return add(activity.getSupportFragmentManager());
    }

    public static PermissionUtilsFragment with(Fragment fragment) {
        return add(fragment.getChildFragmentManager());
    }

    /**
     * Looks the fragment up by its canonical class name so repeated calls share one instance.
     * commitNow attaches a new one synchronously, so it is already in the manager when returned,
     * and a later lookup finds it rather than adding a duplicate.
     */
    private static PermissionUtilsFragment add(final FragmentManager fragmentManager) {
        final String tag = PermissionUtilsFragment.class.getCanonicalName();
        PermissionUtilsFragment oldFragment = (PermissionUtilsFragment) fragmentManager.findFragmentByTag(tag);
        if (oldFragment == null) {
            oldFragment = new PermissionUtilsFragment();
            fragmentManager
                    .beginTransaction()
                    .add(oldFragment, tag)
                    .commitNow();
        }
        return oldFragment;
    }

    /**
     * Setters return this for chaining; passing null clears a callback, and onActivityResult skips
     * any callback that is null.
     */
    public PermissionUtilsFragment setPermissionDeniedCallback(PermissionDeniedCallback permissionDeniedCallback) {
        this.permissionDeniedCallback = permissionDeniedCallback;
        return this;
    }

    public PermissionUtilsFragment setPermissionNeverAskCallback(PermissionNeverAskCallback permissionNeverAskCallback) {
        this.permissionNeverAskCallback = permissionNeverAskCallback;
        return this;
    }

    public PermissionUtilsFragment setPermissionProceedCallback(PermissionProceedCallback permissionProceedCallback) {
        this.permissionProceedCallback = permissionProceedCallback;
        return this;
    }

    public void requestPermissions(String[] permissions) {
        permissionIntentResult.launch(permissions);
    }

    /**
     * Example: {CAMERA=true, RECORD_AUDIO=false} puts RECORD_AUDIO in the denied list. An empty
     * map, as from a cancelled request, takes the proceed path. If any denied permission still
     * allows a rationale, only the denied callback runs, and permissions in the never-ask group
     * are not reported in that case.
     */
    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        List<String> denyPermissionList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (!entry.getValue()) {
                denyPermissionList.add(entry.getKey());
            }
        }
        if (denyPermissionList.isEmpty()) {
            if (permissionProceedCallback != null) permissionProceedCallback.proceed();
        } else {
            List<String> askPermissions = new ArrayList<>();
            List<String> neverAskPermissions = new ArrayList<>();
            for (String permission : denyPermissionList) {
                // A false answer after a denial means the system will not show the prompt again,
                // so the permission goes to the never-ask group.
                if (shouldShowRequestPermissionRationale(permission)) {
                    askPermissions.add(permission);
                } else {
                    neverAskPermissions.add(permission);
                }
            }
            if (!askPermissions.isEmpty()) { //should ask
                if (permissionDeniedCallback != null) {
                    // The launcher is handed out so the callback can ask again after explaining;
                    // that retry reports back to this same method.
                    permissionDeniedCallback.showDenied(permissionIntentResult, askPermissions.toArray(new String[0]));
                }
            } else {
                if (permissionNeverAskCallback != null) {
                    permissionNeverAskCallback.showNeverAsk(neverAskPermissions.toArray(new String[0]));
                }
            }
        }
    }

    public interface PermissionDeniedCallback {
        void showDenied(ActivityResultLauncher<String[]> permissionIntentResult, String... permissions);
    }

    public interface PermissionNeverAskCallback {
        void showNeverAsk(String... permissions);
    }

    public interface PermissionProceedCallback {
        void proceed();
    }

}
