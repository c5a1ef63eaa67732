package appcompat.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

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
        ColorStateList colors = AppCompatResources.loadColorStateList(context, R.color.apidi_text_states);
        assertEquals(0xFFB00020, colors.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        assertEquals(0xFF202020, colors.getDefaultColor());
        GradientDrawable drawable =
                (GradientDrawable) AppCompatResources.loadDrawable(context, R.drawable.apidi_placeholder);
        assertEquals(0xFF1E88E5, drawable.getColor().getDefaultColor());
    }
}
