/*
 * Maps the position of the item clicked in a dialog list to a number from ids, and passes it with
 * the fixed key to the activity's applyNumberSetting.
 */
package app.dialog;

import android.content.DialogInterface;

import cz.selravex.apidi.ActivityNastaveniNaDalku;

public final class ItemSelectListener implements DialogInterface.OnClickListener
{
    public final ActivityNastaveniNaDalku activity;
    /**
     * Indexed by the clicked position, so it must hold one id per dialog item, in the same order.
     */
    public final int ids[];
    public final String key;


    public ItemSelectListener(ActivityNastaveniNaDalku act, int ids[], String key)
    {
        this.activity = act;
        this.ids = ids;
        this.key = key;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) 
    {
        this.activity.applyNumberSetting (this.key, this.ids[which]);
    }
}
