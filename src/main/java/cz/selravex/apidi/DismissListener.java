/*
 * A dialog button listener whose click does nothing, so the button just closes the dialog.
 */
package cz.selravex.apidi;

import android.content.DialogInterface;

public final class DismissListener
        implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
