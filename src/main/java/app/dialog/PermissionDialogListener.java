/*
 * Acts on the action string given at construction, whatever button was pressed.
 * "neni_pravo_uloziste" and "neni_pravo_sms" finish the activity held in ActivityMain's activity
 * field. "neni_pravo_nezrusit" opens the system screen for exempting the app from automatic
 * permission removal, on Android 11 (API 30, R) and later when the app is not yet exempt.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import cz.selravex.apidi.a_2;
import android.widget.TextView;

import cz.selravex.apidi.ActivityMain;

public final class PermissionDialogListener implements android.content.DialogInterface.OnClickListener {
    public final ActivityMain activity;
    public final String action;

    public PermissionDialogListener(ActivityMain activity, TextView titleView, String action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action.equals("neni_pravo_uloziste")) {
            activity.activity.finish();
        }

        if (action.equals("neni_pravo_nezrusit")) {
            try {
                // On API levels below 30, or when isAutoRevokeWhitelisted already returns true,
                // nothing is opened and the click has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    PackageManager pm = activity.getPackageManager();
                    if (!pm.isAutoRevokeWhitelisted()) {
                        Uri packageUri = Uri.parse("package:" + a_2.r1);
                        // The package URI is formed as "package:" followed by a_2.r1. If this
                        // start throws, the catch below opens the details screen with the same URI
                        // instead.
                        activity.startActivity(new Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS", packageUri));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // No screen for the setting alone: the app's details, where its permissions are
                Uri packageUri = Uri.parse("package:" + a_2.r1);
                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri));
            }
        }

        if (action.equals("neni_pravo_sms")) {
            activity.activity.finish();
        }
    }
}
