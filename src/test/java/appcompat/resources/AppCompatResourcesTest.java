/*
 * Checks under Robolectric that AppCompatResources, from this test's own package, reads the app's
 * resources. colorPrimary must load as a ColorStateList whose default is the opaque ARGB color
 * 0xFFF9A825, and ic_notification must load as a BitmapDrawable.
 */
package appcompat.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;

import cz.selravex.apidi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCompatResourcesTest {
    @Test
    public void loadsColorStateListAndDrawableFromAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        ColorStateList colors = AppCompatResources.loadColorStateList(context, R.color.colorPrimary);
        assertEquals(0xFFF9A825, colors.getDefaultColor());
        assertTrue(AppCompatResources.loadDrawable(context, R.drawable.ic_notification) instanceof BitmapDrawable);
    }
}
