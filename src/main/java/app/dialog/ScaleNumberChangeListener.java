/*
 * Handles the confirm button of a dialog for renumbering a scale. It reads the current and the new
 * scale number, each from its field or from the field's hint when the field is empty. It checks
 * that each lies in 0 to 31 and stores them in the activity's weightId and newWeightNumber. If the
 * new number equals the current one it shows an info dialog; otherwise it opens a confirmation
 * dialog for the change command.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cz.selravex.apidi.ActivityNastaveniNaDalku;
import cz.selravex.apidi.R;

public final class ScaleNumberChangeListener implements DialogInterface.OnClickListener
{
    public final ActivityNastaveniNaDalku activity;
    public final EditText currentNumberField;
    public final View     view;
    public final EditText newNumberField;


    public ScaleNumberChangeListener(ActivityNastaveniNaDalku activity, EditText currentNumberField, View v, EditText newNumberField)
    {
        this.activity            = activity;
        this.currentNumberField  = currentNumberField;
        this.view                = v;
        this.newNumberField      = newNumberField;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) 
    {
        //U aktuální váhy 0-31
        String currentScaleNumberString = this.currentNumberField.getText().toString();
        //Ošetření prázdného stringu
        if (currentScaleNumberString.equals(""))
        {
            currentScaleNumberString = this.currentNumberField.getHint().toString();
        }
        // A non-numeric entry makes parseInt throw NumberFormatException.
        int currentScaleNumber = Integer.parseInt(currentScaleNumberString);


        if(currentScaleNumber < 0 || currentScaleNumber > 31){
            activity.showInfoDialog(this.view,"Zadané aktuální číslo váhy nebylo v povoleném rozsahu...");
            return;
        } else {
            // Stored before the new number is checked, so a later early return leaves weightId
            // already updated.
            this.activity.weightId = currentScaleNumberString;
        }

        //U nového čísla 0-31
        String newScaleNumberString = this.newNumberField.getText().toString();
        //Ošetření prázdného stringu
        if (newScaleNumberString.equals(""))
        {
            newScaleNumberString = this.newNumberField.getHint().toString();
        }
        int newScaleNumber = Integer.parseInt(newScaleNumberString);

        if(newScaleNumber < 0 || newScaleNumber > 31){
            activity.showInfoDialog(this.view,"Zadané nové číslo váhy nebylo v povoleném rozsahu...");
            return;
        } else {
            this.activity.newWeightNumber = newScaleNumberString;
        }

        // Compared as text, so "05" and "5" are treated as different numbers.
        if (newScaleNumberString.equals(activity.weightId)){
            activity.showInfoDialog(this.view,"Zadané nové číslo musí být odlišné od aktuálního čísla váhy...");
            return;
        }

        activity.showConfirmDialog(this.view,"pov_zmena_cisla_vahy",
                "Opravdu chcete odeslat sms pro změnu čísla váhy?\n\n"
                  +activity.resources.getString(R.string.info_cas_provedeni_sms_povelu));
    }
}
