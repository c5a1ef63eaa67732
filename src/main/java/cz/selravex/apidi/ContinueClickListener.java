package cz.selravex.apidi;

import android.content.DialogInterface;

public final class ContinueClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
