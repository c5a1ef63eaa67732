/*
 * Reads a weight from the dialog, using defaultWeight when the field is empty. The value is
 * clamped to minWeight..200 and stored as the activity's weight, then populateList runs.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import cz.selravex.apidi.ActivityVahaPresKabel;

public final class WeightInputListener implements android.content.DialogInterface.OnClickListener {
    public final ActivityVahaPresKabel activity;
    public final EditText input;
    public final float defaultWeight;
    public final float minWeight;
    public final float maxWeight;
    public final String key;

    public WeightInputListener(ActivityVahaPresKabel activity, EditText input, float defaultWeight, float minWeight) {
        this.activity = activity;
        this.input = input;
        this.defaultWeight = defaultWeight;
        this.minWeight = minWeight;
        this.maxWeight = 200.0F;
        this.key = "hmotnost";
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        String inputText = this.input.getText().toString();
        float newValue = inputText.equals("") ? this.defaultWeight : Float.parseFloat(inputText);
        // Example with minWeight 0.5: "0.2" becomes 0.5, "250" becomes 200.0, and an empty field
        // gives defaultWeight, which is clamped the same way.
        if (newValue < this.minWeight) {
            newValue = this.minWeight;
        }

        if (newValue > this.maxWeight) {
            newValue = this.maxWeight;
        }

        ActivityVahaPresKabel activity = this.activity;

        String key = this.key;
        // The key is set to "hmotnost" in the constructor, so this branch always runs.
        if (key.equals("hmotnost")) {
            activity.weight = newValue;
            activity.populateList();
        }
    }
}
