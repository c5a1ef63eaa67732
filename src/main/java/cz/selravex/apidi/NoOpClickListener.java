package cz.selravex.apidi;

import android.content.DialogInterface;

/**
 * Button listener that does nothing, so the dialog just closes.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing (dialog button pressed without action)
    }
}
