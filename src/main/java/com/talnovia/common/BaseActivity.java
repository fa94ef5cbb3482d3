/*
 * Gives the app's screens shared helpers: onCreate sets up the default preferences and an editor
 * for them, isOnline asks the ConnectivityManager for the active network, and the dialog helpers
 * show either an OK alert or a prompt that leads to the app's settings. showMessage and
 * showMessageWithoutBack both go through showDialog. They differ only in whether pressing OK then
 * calls this activity's onBackPressed. The dialog is built on the context passed in, which may
 * belong to another screen, but the back step always acts on this activity.
 */
package com.talnovia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Base of the app's screens: the default preferences, the network check and the message dialogs.
 * It sets no content, so subclasses can still call requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends Activity {

    /**
     * Null until onCreate has run, so subclasses must call super.onCreate before they use it.
     */
    protected SharedPreferences sharedPreferences;
    protected SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default preferences, which the other screens read ("userId", "SerialNo").
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor shared by the subclasses; its edits are saved only after commit or apply.
        prefsEditor = sharedPreferences.edit();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the manager returns null, and a network that is still connecting
        // already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void showMessage(Context ctx, String title, String message) {
        showDialog(ctx, message, true);
    }

    public void showMessageWithoutBack(Context ctx, String title, String message) {
        showDialog(ctx, message, false);
    }

    private void showDialog(final Context context, final String message, final boolean back) {
        // Running on the UI thread lets code on other threads call these helpers.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final AlertDialog dialog = builder.create();
                    dialog.setMessage(message);

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            dialog.dismiss();
                            // With back true, OK then leaves this screen as the Back key would.
                            if (back) {
                                onBackPressed();
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shown after a permission was refused for good: only the app's settings can grant it now.
     */
    public void showAlertGotoSettings(final Context ctx) {
        new AlertDialog.Builder(ctx)
                .setMessage("This permission is needed to continue. Please allow it in the app settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI opens this app's own details page in the system
                        // settings.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", ctx.getPackageName(), null));
                        ctx.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
