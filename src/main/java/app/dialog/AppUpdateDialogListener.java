/*
 * Forwards every dialog click to ActivityMain.handleMaintenanceAction with the stored progress
 * view, the fixed key "aktualizovat_aplikaci" and the pressed button's index, just as
 * AppUpdateClickListener does.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import cz.selravex.apidi.ActivityMain;

public final class AppUpdateDialogListener implements DialogInterface.OnClickListener {
    public final ActivityMain activity;
    public final View view;
    public final String key;

    public AppUpdateDialogListener(ActivityMain activity, ProgressBar progressBar) {
        this.activity = activity;
        this.view = progressBar;
        this.key = "aktualizovat_aplikaci";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.handleMaintenanceAction(view, key, which);
    }
}
