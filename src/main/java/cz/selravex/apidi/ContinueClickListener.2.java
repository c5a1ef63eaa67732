package cz.selravex.apidi;

import android.content.DialogInterface;

/**
 * Does nothing; the dialog closes itself when its button is pressed.
 */
public final class ContinueClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
