package com.alveno.codelesslib.misc;

import android.app.Activity;
import android.os.Bundle;

/**
 * Checks and requests runtime permissions. (Skeleton: to be written.)
 */
public class RuntimePermissionChecker {

    public interface PermissionRequestCallback {
        void onPermissionRequestResult(int requestCode, String[] permissions, String[] deniedPermissions);
    }

    public RuntimePermissionChecker(Activity activity, Bundle savedInstanceState) { }
    public boolean checkPermission(String permission, String rationale, PermissionRequestCallback callback) { return true; }
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { return false; }
    public void saveState(Bundle outState) { }
}
