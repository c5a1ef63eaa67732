/*
 * Whatever button is pressed, calls finish() on the object held in the given ActivityText's
 * activity field.
 */
package app.dialog;

import android.content.DialogInterface;

import cz.selravex.apidi.ActivityText;

public final class FinishActivityListener implements android.content.DialogInterface.OnClickListener {
    public final ActivityText activity;

    public FinishActivityListener(ActivityText activityText) {
        this.activity = activityText;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        this.activity.activity.finish();
    }
}
