/*
 * Dialog button listener that passes the button index, the progress view given at construction and
 * the fixed key "aktualizovat_aplikaci" to ActivityMain.handleMaintenanceAction; it does nothing
 * else on a click.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import cz.selravex.apidi.ActivityMain;

public final class AppUpdateClickListener implements DialogInterface.OnClickListener {
    public final ActivityMain activity;
    public final View view;
    public final String key;

    public AppUpdateClickListener(ActivityMain activity, ProgressBar view) {
        this.activity = activity;
        this.view = view;
        this.key = "aktualizovat_aplikaci";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.handleMaintenanceAction(this.view, this.key, which);
    }
}
