/*
 * Renames the station chosen in the remote settings spinner. The entered name, or the hint when
 * the field is empty, is trimmed and cut to maxLength characters. It is then written as a config
 * value keyed by the cfgIds entry at the spinner's selected position, into apidi.cfg inside
 * stationDir. initStationSpinner runs after the write.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import cz.selravex.apidi.ActivityNastaveniNaDalku;

public final class RenameStationListener implements android.content.DialogInterface.OnClickListener {
    public final ActivityNastaveniNaDalku activity;
    public final EditText input;
    public final int maxLength;
    public final String key;

    public RenameStationListener(ActivityNastaveniNaDalku activity, EditText input, int maxLength) {
        this.activity = activity;
        this.input = input;
        this.maxLength = maxLength;
        this.key = "prejmenovani_stanoviste";
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        EditText input = this.input;
        String newName = input.getText().toString();

        if (newName.equals("")) {
            newName = input.getHint().toString();
            newName = newName != null ? newName : "";
        }

        String trimmedName = newName.trim();
        int length = trimmedName.length();

        // Example with maxLength 10: "  Station North  " trims to "Station North" (13 chars) and
        // is cut to "Station No".
        if (length > this.maxLength) {
            trimmedName = trimmedName.substring(0, this.maxLength);
        }

        ActivityNastaveniNaDalku activity = this.activity;
        // The key is fixed in the constructor, so this check always passes.
        boolean isStationRename = this.key.equals("prejmenovani_stanoviste");
        if (isStationRename) {
            String stationDirectory = activity.stationDir;
            ConfigScanner scanner = activity.stationList;
            int selectedPosition = activity.stationSpinner.getSelectedItemPosition();
            // cfgIds must line up with the spinner items by index, since the selected position
            // picks the config key.
            FileStorage.writeConfig(stationDirectory, scanner.cfgIds[selectedPosition], trimmedName, activity.stationDir + "/apidi.cfg");

            activity.initStationSpinner();
        }
    }
}
