/*
 * Forwards a dialog click to ActivityMain.handleDemoReminderAction together with the TextView
 * given at construction, the fixed key pripomenuti_demo and the clicked index unchanged, leaving
 * all handling to the activity.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cz.selravex.apidi.ActivityMain;

public final class ReminderDemoClickListener implements DialogInterface.OnClickListener {

  public final ActivityMain activity;

  public final String demoKey;

  public final View view;

  public ReminderDemoClickListener(ActivityMain activity, TextView view) {
    this.activity = activity;
    this.view = view;
    this.demoKey = "pripomenuti_demo";
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.handleDemoReminderAction(this.view, this.demoKey, which);
  }
}
