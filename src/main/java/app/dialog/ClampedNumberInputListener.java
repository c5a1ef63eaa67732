/*
 * Dialog OK handler that reads an integer from the field, or from its hint when the field is
 * empty. It clamps the value into minValue..maxValue and hands it to setParamValue under the
 * stored key.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import cz.selravex.apidi.ActivityNastaveniPresKabel;

public final class ClampedNumberInputListener implements DialogInterface.OnClickListener {
    public final ActivityNastaveniPresKabel cableActivity;
    public final EditText input;
    public final int minValue;
    public final int maxValue;
    public final String key;

    public ClampedNumberInputListener(ActivityNastaveniPresKabel cableActivity, EditText input, int minValue, int maxValue, String key) {
        this.cableActivity = cableActivity;
        this.input = input;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String inputText = this.input.getText().toString();
        int value = Integer.parseInt(inputText.equals("") ? this.input.getHint().toString() : inputText);
        // Example with range 1..10: 0 becomes 1, 15 becomes 10, 7 stays 7. If minValue were above
        // maxValue, the result would always be maxValue.
        if (value < this.minValue) {
            value = this.minValue;
        }
        if (value > this.maxValue) {
            value = this.maxValue;
        }
        this.cableActivity.setParamValue(this.key, value);
    }
}
