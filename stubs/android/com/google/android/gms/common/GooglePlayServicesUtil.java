// Stand-in for Google Play Services' availability check, which no registry serves: the stand-in
// location client is always there, so it answers SUCCESS, and the error dialog is a plain one.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always returns a dialog and ignores requestCode; the library returns null for codes it
        // cannot resolve.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is unavailable (error " + errorCode + ")")
                .setPositiveButton("Ok", null)
                .create();
    }
}
