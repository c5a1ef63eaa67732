/*
 * Reads a number from a dialog field, clamps it to the range minValue to maxValue and passes it to
 * the activity's applyNumberSetting under key.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import cz.selravex.apidi.ActivityNastaveniNaDalku;

public final class RangeInputClickListener implements DialogInterface.OnClickListener {

  public final ActivityNastaveniNaDalku activity;

  public final EditText inputField;

  public final int minValue;

  public final int maxValue;

  public final String key;

  public RangeInputClickListener(
      ActivityNastaveniNaDalku activity,
      EditText inputField,
      int minValue,
      int maxValue,
      String key
  ) {
    this.activity = activity;
    this.inputField = inputField;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.key = key;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    String text1 = this.inputField.getText().toString();
    if (text1.equals("")) {
      // An empty field falls back to the hint text, so the hint must also be a number.
      text1 = this.inputField.getHint().toString();
    }

    // Non-numeric text makes parseInt throw NumberFormatException before anything is applied.
    int localValue1 = Integer.parseInt(text1);
    // Clamping example: with min 1 and max 60, input 75 gives 60 and input 0 gives 1.
    if (localValue1 < this.minValue) {
      localValue1 = this.minValue;
    }

    if (localValue1 > this.maxValue) {
      localValue1 = this.maxValue;
    }

    this.activity.applyNumberSetting(this.key, localValue1);
  }
}
