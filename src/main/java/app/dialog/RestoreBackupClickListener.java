/*
 * Forwards a dialog click to ActivityMain.handleRestoreAction with the ViewPager supplied at
 * construction, the fixed key obnovit_ze_zalohy and the clicked index, doing no work of its own.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;

import cz.selravex.apidi.ActivityMain;

import androidx.viewpager.widget.ViewPager;

public final class RestoreBackupClickListener implements DialogInterface.OnClickListener {

  public final ActivityMain activity;

  public final String backupKey;

  public final View view;

  public RestoreBackupClickListener(ActivityMain activity, ViewPager view) {
    this.activity = activity;
    this.view = view;
    this.backupKey = "obnovit_ze_zalohy";
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.activity.handleRestoreAction(this.view, this.backupKey, which);
  }
}
