/*
 * Reads three theme attributes through MaterialAttributes.resolve once, at construction, and keeps
 * them with the screen density as final fields. Each attribute the theme does not resolve falls
 * back: enabled becomes false and both colors become 0.
 */
package ui.elevation;

import android.content.Context;
import android.util.TypedValue;

import cz.selravex.apidi.R;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Holds the theme's elevation overlay attributes and the display density.
 */
public final class ElevationOverlay {
    public final boolean enabled;
    public final int overlayColor;
    public final int surfaceColor;
    public final float displayDensity;

    public ElevationOverlay(Context context) {
        TypedValue enabledAttr = MaterialAttributes.resolve(
                context, R.attr.elevationOverlayEnabled);
        // enabled is true only when the attribute is typed as a boolean and is non-zero. An
        // integer-typed value gives false.
        enabled =
                enabledAttr != null
                        && enabledAttr.type == TypedValue.TYPE_INT_BOOLEAN
                        && enabledAttr.data != 0;

        TypedValue colorAttr =
                MaterialAttributes.resolve(context, R.attr.elevationOverlayColor);
        // When the attribute is a color, data holds it as a packed ARGB int. The fallback of 0 is
        // fully transparent.
        overlayColor = colorAttr != null ? colorAttr.data : 0;

        TypedValue surfaceColorAttr = MaterialAttributes.resolve(context, R.attr.colorSurface);
        surfaceColor = surfaceColorAttr != null ? surfaceColorAttr.data : 0;

        // density is the dp-to-pixel factor. For example, at 2.0, an elevation of 4 dp spans 8 px.
        displayDensity = context.getResources().getDisplayMetrics().density;
    }
}
