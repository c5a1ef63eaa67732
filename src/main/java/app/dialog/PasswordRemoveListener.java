/*
 * Handles the confirm button of a dialog that asks for a station number and a password. It reads
 * both fields, stores each valid value in the activity, and on success opens a confirmation dialog
 * for the SMS command that removes the station's password. At the first invalid value it shows an
 * info dialog and stops.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cz.selravex.apidi.ActivityNastaveniNaDalku;
import cz.selravex.apidi.R;

public final class PasswordRemoveListener implements DialogInterface.OnClickListener
{
    public final ActivityNastaveniNaDalku activity;
    public final EditText stationNumberField;
    public final View     view;
    public final EditText passwordField;


    public PasswordRemoveListener(ActivityNastaveniNaDalku act, EditText stationNumberField, View v, EditText passwordField)
    {
        this.activity          = act;
        this.stationNumberField  = stationNumberField;
        this.view                = v;
        this.passwordField      = passwordField;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) 
    {
        //Číslo stanoviště 0-99999
        String stationNumberString = this.stationNumberField.getText().toString();
        //Ošetření prázdného stringu
        if (stationNumberString.equals(""))
        {
            // An empty field falls back to the hint text; a non-numeric entry makes parseInt throw
            // NumberFormatException.
            stationNumberString = this.stationNumberField.getHint().toString();
        }
        int stationNumber = Integer.parseInt(stationNumberString);


        if(stationNumber < 0 || stationNumber > 99999){
            activity.showInfoDialog(this.view,"Zadané číslo stanovistě nebylo v povoleném rozsahu...");
            return;
        } else {
            // The untrimmed field text is stored, and this happens before the password is checked,
            // so a rejected password leaves the station number already set.
            this.activity.stationNumber = stationNumberString;
        }

        //HESLO - 4 HODNOTY CISLO NEBO PISMENO
        String password = this.passwordField.getText().toString();

        //Heslo má být 4 hodnoty písmeno nebo číslo
        if (!checkIfHasPasswordRight(password)){
            activity.showInfoDialog(this.view,"Zadané heslo obsahovalo nepovolené znaky nebo mělo nesprávnou délku...");
            return;
        } else {
            // The trimmed text is stored, as the check reads it.
            this.activity.mainPassword = password.trim();
        }

        activity.showConfirmDialog(this.view,"pov_zruseni_hesla_stanoviste",
                "Opravdu chcete odeslat sms pro zrušení ochranného hesla na zadaném stanovišti?\n\n"
                  +activity.resources.getString(R.string.info_cas_inicializace_sms_povelu));
    }


    //Po oříznutí mezer musí mít heslo přesně 4 znaky, každý ASCII písmeno nebo číslice
    private static boolean checkIfHasPasswordRight(String password)
    {
        String trimmed = (password != null ? password : "").trim();
        if (trimmed.length() != 4)
            return false;
        for (int i = 0; i < trimmed.length(); i++)
        {
            char ch = trimmed.charAt(i);
            // Letters or digits below 0x80 leave only ASCII A-Z, a-z and 0-9; e.g. "ab1Z" passes,
            // while "ab-1" and "ábcd" fail.
            if (!Character.isLetterOrDigit(ch) || ch >= 0x80 || ch <= '/')
                return false;
        }
        return true;
    }
}
