package cz.selravex.apidi;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.fragment.app.m;
import androidx.fragment.app.r;
import androidx.fragment.app.t;

import c.f;

import java.util.ArrayList;

import app.dialog.DevicesFragment;

/**
 * Registers itself as the back stack listener so the action bar's up arrow follows the back stack
 * depth.
 */
public class ActivityKabel extends c.f implements
        androidx.fragment.app.r.e_2 {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kabel);

        m supportFragmentManager = g;
        r fragmentManager = supportFragmentManager.a.e;
        // The listener list is created lazily, so it is created here before this activity is
        // added.
        if (fragmentManager.j == null) {
            fragmentManager.j = new ArrayList<>();
        }
        fragmentManager.j.add(this);

        // The devices fragment is added only on a first start; after recreation the restored
        // fragments stay and only the up arrow is refreshed.
        if (savedInstanceState == null) {
            t fragmentManagerTransaction =
                    supportFragmentManager.a.e;
            fragmentManagerTransaction.getClass();
            androidx.fragment.app.a_2 backStackRecord = new androidx.fragment.app.a_2(fragmentManagerTransaction);
            backStackRecord.d(R.id.fragment_activity,
                    new DevicesFragment(),
                    "devices", 1);
            backStackRecord.g();
        } else {
            onBackStackChanged();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // The fragment looked up for a USB attach is not used afterwards.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            TerminalFragment fragment =
                    (TerminalFragment) g.a.e.H("terminal");
        }
        super.onNewIntent(intent);
    }

    @Override
    public final boolean o() {
        onBackPressed();
        return true;
    }

    @Override
    public final void onBackStackChanged() {
        c.a_2 actionBar = n().g();
        ArrayList<androidx.fragment.app.a_2> backStack =
                g.a.e.d;
        // A null back stack counts as empty, which hides the up arrow.
        int backStackSize = backStack != null ? backStack.size() : 0;
        actionBar.m(backStackSize > 0);
    }
}
