/*
 * Applies a rename dialog. The entered text, or the hint when the field is empty, is trimmed and
 * cut to maxLength. FileStorage.writeConfig then writes it into apidi.cfg under basePath, keyed by
 * the cfg id of the station at stationIndex, and selectStation is called afterwards.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import cz.selravex.apidi.ActivityNastaveniPresKabel;

public final class RenameStationClickListener implements DialogInterface.OnClickListener {

  public final ActivityNastaveniPresKabel activity;

  public final String key;

  public final EditText inputField;

  public final int maxLength;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    String text1 = this.inputField.getText().toString();
    if (text1.equals("")) {
      text1 = this.inputField.getHint().toString();
      if (text1 == null) {
        text1 = "";
      }
    }

    String trimmed1 = text1.trim();
    // Truncation follows trimming, e.g. maxLength 10 turns "Station North" into "Station No".
    if (trimmed1.length() > this.maxLength) {
      trimmed1 = trimmed1.substring(0, this.maxLength);
    }

    // The constructor fixes key, so every click writes the name.
    if (this.key.equals("prejmenovani_stanoviste")) {
      FileStorage.writeConfig(
            this.activity.basePath,
            this.activity.stationList.cfgIds[this.activity.stationIndex],
            trimmed1,
            this.activity.basePath + "/apidi.cfg"
        );
      this.activity.selectStation();
    }
  }

  public RenameStationClickListener(ActivityNastaveniPresKabel activity, EditText inputField, int maxLength) {
    this.activity = activity;
    this.inputField = inputField;
    this.maxLength = maxLength;
    this.key = "prejmenovani_stanoviste";
  }
}
