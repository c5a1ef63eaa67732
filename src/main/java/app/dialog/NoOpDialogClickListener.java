/*
 * Dialog click handler with an empty body; a click performs no action of its own.
 */
package app.dialog;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick (DialogInterface dialog, int which) 
    {
    }
}
