package com.talnovia.common;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Asks for runtime permissions; the result comes back to the activity's onRequestPermissionsResult.
 */
public class PermissionCheck {

    public static void promptDialogForActivity(Activity activity, ArrayList<String> permissions, int requestCode) {
        if (permissions.isEmpty()) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
    }
}
