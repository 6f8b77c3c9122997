package app.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jallevio.letshydrate.MainActivity;

import java.util.ArrayList;
import java.util.Objects;

/**
 *  class PermissionRequester: its only purpose is to request permissions from the user
 */

public class PermissionRequester {
    public Activity activity;
    public PermissionCallback callback;
    public int requestCode;

    public interface PermissionCallback {
    }

    // method requestPermissions actually requests
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;

        boolean isMOrAbove;
        isMOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (isMOrAbove == false) return;  // this part only works for Android M and above

        // this part checks if any of the permissions were already granted (and if so, don't ask for them anymore) and
        // puts the ones that were not yet granted in a 'permissionsNeeded' array
        ArrayList<String> permissionsNeeded = new ArrayList<>();
            for (String permission : permissions) {
                int permissionCheck;
                permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permission);
                }
            }

        String[] permissions_needed;
        permissions_needed = permissionsNeeded.toArray(new String[0]);

        // if the list of permissions that we still need is empty, it means that they were all already granted and we
        // can skip asking for them
        if(permissions_needed.length == 0) {
            // When nothing is left to ask for, no request is made. The callback must be a
            // MainActivity.PermissionListener, or the cast throws; a null callback makes
            // requireNonNull throw.
            Objects.requireNonNull((MainActivity.PermissionListener) this.callback);
        }
        else {  // and here we ask the user for them
           // The answer arrives in the activity's onRequestPermissionsResult with this same
           // requestCode.
           ActivityCompat.requestPermissions(activity, permissions_needed, requestCode);
        }
    }
}
