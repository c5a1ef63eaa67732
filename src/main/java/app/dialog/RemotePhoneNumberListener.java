/*
 * Confirms a phone number entered on the remote settings screen. The field text, or its hint when
 * empty, is trimmed and loses its leading zeros, then must pass isValidPhoneNumber. It is then
 * stored into settings by key. "telcislo_aplikace" sets both app number fields, copies the number
 * into an empty reportPhone and writes "telcis" under stationDir if it changed.
 * "telcislo_stanoviste" stores the station number and reports other config files in stationDir
 * matched for this station and number. An invalid entry leaves settings untouched and shows an
 * info dialog.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cz.selravex.apidi.ActivityNastaveniNaDalku;

import java.io.File;

public final class RemotePhoneNumberListener implements android.content.DialogInterface.OnClickListener {
    public final ActivityNastaveniNaDalku activity;
    public final EditText input;
    public final View view;
    public final String key;

    public RemotePhoneNumberListener(ActivityNastaveniNaDalku activity, EditText input, ListView view, String key) {
        this.activity = activity;
        this.input = input;
        this.view = view;
        this.key = key;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        EditText input = this.input;
        String inputText = input.getText().toString();
        if (inputText == null) {
            inputText = "";
        }
        if (inputText.equals("")) {
            inputText = input.getHint().toString();
            if (inputText == null) {
                inputText = "";
            }
        }

        String newValue = inputText.trim();
        int index = 0;
        int length = newValue.length();
        // Example: "0042 777" stays "0042 777" after trim and becomes "42 777". An input of only
        // zeros ends up as "".
        while (index < length && newValue.charAt(index) == '0') {
            ++index;
        }

        if (index > 0) {
            newValue = newValue.substring(index, length);
        }

        ActivityNastaveniNaDalku activity = this.activity;
        // The check runs on the stripped value, so leading zeros typed by the user never reach
        // isValidPhoneNumber.
        boolean isValidPhone = activity.isValidPhoneNumber(newValue);
        View anchorView = this.view;
        if (!isValidPhone) {
            String title = "Zadané telefonní číslo mělo příliš malou anebo příliš velkou délku...";
            activity.showInfoDialog(anchorView, title);
            return;
        }

        if (newValue == null) {
            newValue = "";
        }

        String updatedValue = newValue;
        int updatedValueInt = 0;
        String key = this.key;
        if (key.equals("telcislo_aplikace")) {
            activity.settings.appPhone = updatedValue;
            activity.settings.savedAppPhone = updatedValue;
            // An already set report number is left alone; only an empty one takes the app number.
            if (activity.settings.reportPhone.length() == 0) {
                activity.settings.reportPhone = updatedValue;
            }

            // The config entry is compared before writing, so an unchanged number causes no write.
            String existingValue = FileStorage.readConfig(activity.stationDir, "telcis", "", null);
            if (!updatedValue.equals(existingValue)) {
                FileStorage.writeConfig(activity.stationDir, "telcis", updatedValue, null);
            }
        } else if (key.equals("telcislo_stanoviste")) {
            activity.settings.stationPhone = updatedValue;

            // Refreshing here matters because this branch returns early and never reaches the
            // final refreshView.
            activity.refreshView();

            updatedValueInt = activity.settings.stationNumber;
            // Example: station number 42 becomes "00042". This branch passes stationDir to the
            // filter, rather than the activity.
            String formattedValue = String.format("%05d", updatedValueInt);
            String[] fileList = new File(activity.stationDir + "/").list(new ConfigFileFilter(activity.stationDir, formattedValue, activity.settings.stationPhone));
            StringBuffer stringBuffer = new StringBuffer(100);

            int i = 0;
            // Names are cut at their first dot and separated by ", "; for example, "a.cfg",
            // "b.cfg" give "a, b".
            while (i != fileList.length) {
                String prefix = i == 0 ? "" : ", ";

                String fileName = fileList[i].split("\\.")[0];
                stringBuffer.append(prefix + fileName);

                ++i;
            }

            String info = stringBuffer.toString();
            int finalLength = info.length();
            // The warning is only informative; the station number was stored above whether or not
            // others share it.
            if (finalLength != 0) {
                String title = "Upozornění!\nZadané telefonní číslo je použito i pro stanoviště " + info + ".\n\nToto telefonní číslo pro zvolené stanoviště použít můžete, zkontrolujte si ale, zda je na něm příslušná SIM karta opravdu vložena.";
                activity.showInfoDialog(anchorView, title);
            }
            return;
        } else if (key.equals("telcislo_hlaseni")) {
            activity.settings.reportPhone = updatedValue;
        } else {
            // Unrecognised keys end here with no change and no refresh.
            return;
        }

        activity.refreshView();
    }
}
