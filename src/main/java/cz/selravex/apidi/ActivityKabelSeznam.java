package cz.selravex.apidi;

import android.os.Bundle;

import c.f;

/**
 * Shows only its layout; no extra setup.
 */
public class ActivityKabelSeznam extends f {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kabel_seznam);
    }
}
