/*
 * Tracks runtime permission requests for one activity. checkPermissions drops the permissions
 * already granted, files the callback under a fresh request code and asks the system for the rest.
 * The activity must forward every onRequestPermissionsResult here, where the code range decides
 * whether the result belongs to this checker. nextCode only grows, so the codes in [REQUEST_CODE,
 * nextCode) are the ones this checker has issued. saveState and the constructor's bundle carry
 * that bound across recreation; the callbacks map does not survive it.
 */
package com.alveno.codelesslib.misc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checks runtime permissions and requests the missing ones from the activity. Each request gets a
 * request code of its own (from {@link #REQUEST_CODE} on), so that the activity can hand every
 * result to {@link #onRequestPermissionsResult}, which tells whether it was this checker's.
 */
public class RuntimePermissionChecker {

    public interface PermissionRequestCallback {
        /** The result of a request: deniedPermissions is null when all were granted (an interrupted request grants none). */
        void onPermissionRequestResult(int requestCode, String[] permissions, String[] deniedPermissions);
    }

    private static final int REQUEST_CODE = 0x4C00;
    private static final String STATE_NEXT_CODE = "RuntimePermissionChecker.nextCode";

    private Activity activity;
    /**
     * Next request code to hand out; it starts at REQUEST_CODE and is incremented per request, so
     * the first request uses REQUEST_CODE and leaves nextCode one above it.
     */
    private int nextCode = REQUEST_CODE;
    /**
     * Callbacks by request code, removed when their result arrives. They are kept only in memory,
     * so after recreation a result in range is claimed but finds no callback to call.
     */
    private HashMap<Integer, PermissionRequestCallback> callbacks = new HashMap<>();

    /** The saved state keeps the request codes in use, so that a result after recreation is still known as this checker's. */
    public RuntimePermissionChecker(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        if (savedInstanceState != null)
            nextCode = savedInstanceState.getInt(STATE_NEXT_CODE, REQUEST_CODE);
    }

    public boolean checkPermission(String permission, String rationale, PermissionRequestCallback callback) {
        return checkPermissions(new String[] { permission }, rationale, callback);
    }

    /**
     * Returns true when all the permissions are granted; otherwise requests the missing ones (showing
     * the rationale, if any, first) and returns false: the callback gets the result.
     */
    public boolean checkPermissions(String[] permissions, String rationale, PermissionRequestCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        // The rationale toast is shown on every call that finds a missing permission, right before
        // the system request.
        if (rationale != null)
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        int requestCode = nextCode++;
        callbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** Calls the request's callback; returns false when the request code is not this checker's. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes outside the issued range belong to other requesters; returning false lets the
        // activity handle them.
        if (requestCode < REQUEST_CODE || requestCode >= nextCode)
            return false;
        PermissionRequestCallback callback = callbacks.remove(requestCode);
        ArrayList<String> denied = new ArrayList<>();
        // permissions[i] pairs with grantResults[i]; any result other than PERMISSION_GRANTED
        // counts as denied.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        // A null denied list means all were granted; an empty result array yields an empty,
        // non-null denied array, so an interrupted request is never reported as granted.
        if (callback != null)
            callback.onPermissionRequestResult(requestCode, permissions, denied.isEmpty() && grantResults.length > 0 ? null : denied.toArray(new String[0]));
        return true;
    }

    public void saveState(Bundle outState) {
        outState.putInt(STATE_NEXT_CODE, nextCode);
    }
}
