/*
 * Checks what ElevationOverlay reads from the context's theme. With Theme.MaterialComponents it is
 * enabled, with a white overlay, a 0xFF121212 surface and the display's density. With no theme set
 * it is disabled, and both colors are 0.
 */
package ui.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cz.selravex.apidi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayTest {
    @Test
    public void readsOverlayAttributesOfMaterialTheme() {
        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(R.style.Theme_MaterialComponents);
        ElevationOverlay overlay = new ElevationOverlay(app);
        assertTrue(overlay.enabled);
        assertEquals(0xFFFFFFFF, overlay.overlayColor);
        assertEquals(0xFF121212, overlay.surfaceColor);
        assertEquals(app.getResources().getDisplayMetrics().density, overlay.displayDensity, 0f);
    }

    @Test
    public void appCompatThemeGivesNoOverlay() {
        // Robolectric gives each test a new application, so the theme set in the test above does
        // not carry over.
        ElevationOverlay overlay = new ElevationOverlay(RuntimeEnvironment.getApplication());
        assertFalse(overlay.enabled);
        assertEquals(0, overlay.overlayColor);
        assertEquals(0, overlay.surfaceColor);
    }
}
