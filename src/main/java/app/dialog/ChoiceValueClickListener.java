/*
 * Turns a dialog item click into a stored setting: the clicked position selects an int from
 * values, which goes to the activity's setParamValue under key.
 */
package app.dialog;

import android.content.DialogInterface;

import cz.selravex.apidi.ActivityNastaveniPresKabel;

public final class ChoiceValueClickListener implements DialogInterface.OnClickListener {

  public final ActivityNastaveniPresKabel activity;

  public final int[] values;

  public final String key;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // values needs one entry per dialog item, e.g. values {5, 10} and which 1 store 10.
    int logicalValue = this.values[which];
    this.activity.setParamValue(this.key, logicalValue);
  }

  public ChoiceValueClickListener(ActivityNastaveniPresKabel activity, int[] values, String key) {
    this.activity = activity;
    this.values = values;
    this.key = key;
  }
}
