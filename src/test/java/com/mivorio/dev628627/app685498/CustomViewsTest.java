/*
 * Builds two custom views from synthetic attribute sets and checks what one attribute does to
 * each.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void tintableImageViewTintsFromItsAttribute() {
        // A tintList given as a plain colour becomes an SRC_IN filter in that colour, red here.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintList, "#FF0000").build();
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "200").build());
        assertNotNull(panel.animationListener);
        // The listener is called directly with a null animation, so onAnimationEnd must not need
        // its argument; the panel then ends up GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
