/*
 * Checks that an AspectRatioImageView whose fit attribute is fitWidth keeps the exact width it is
 * given and takes its height from the bitmap's proportions.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void fittedToWidthATwoToOneImageIsTwiceAsWideAsHigh() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "fitWidth").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // The width is fixed at 400 and the height may go up to 1000, so the view picks the height
        // itself: 400 × 100 / 200 = 200.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
