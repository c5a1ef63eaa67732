/*
 * Passes each dialog click on to ActivityMain.handleRestoreAction, together with the ViewPager
 * stored by the constructor, the constant key obnovit_ze_zalohy and the unchanged which index; the
 * listener decides nothing itself.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;

import cz.selravex.apidi.ActivityMain;

import androidx.viewpager.widget.ViewPager;

public final class RestoreBackupClickListenerA implements DialogInterface.OnClickListener {
  public RestoreBackupClickListenerA(ActivityMain activity, ViewPager view) {
    this.activity = activity;
    this.view = view;
    this.backupKey = "obnovit_ze_zalohy";
  }

  public final ActivityMain activity;

  public final View view;

  public final String backupKey;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.activity.handleRestoreAction(this.view, this.backupKey, which);
  }
}
