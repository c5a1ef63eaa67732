/*
 * Dialog click listener whose onClick ignores the click and its button index.
 */
package app.dialog;

import android.content.DialogInterface;

public final class NoOpClickListenerB implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // nothing
  }
}
