/*
 * Single-choice listener that maps the chosen index to an entry of values and stores it as the
 * activity's scaleNumber. It then calls populateList. The key is fixed to "cislo_vahy", so the
 * check always passes, and which must be a valid index into values.
 */
package app.dialog;

import android.content.DialogInterface;

import cz.selravex.apidi.ActivityVahaPresKabel;

public final class ScaleNumberSelectListener implements DialogInterface.OnClickListener {
    public final ActivityVahaPresKabel activity;
    public final int[] values;
    public final String key;

    public ScaleNumberSelectListener(ActivityVahaPresKabel activity, int[] values) {
        this.activity = activity;
        this.values = values;
        this.key = "cislo_vahy";
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int selectedValue = values[which];

        ActivityVahaPresKabel activity = this.activity;

        boolean isScaleNumber = this.key.equals("cislo_vahy");
        if (isScaleNumber) {
            activity.scaleNumber = selectedValue;
            activity.populateList();
        }
    }
}
