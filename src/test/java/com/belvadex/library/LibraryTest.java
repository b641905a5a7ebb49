/*
 * Robolectric tests of Injector and BitmapUtils as the app uses them. The first builds TOSActivity
 * and checks that an annotated field holds the very view its layout contains; the second traces
 * computeSampleSize through cases where the shorter side, the pixel count or the power-of-two rule
 * decides the result.
 */
package com.belvadex.library;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.view.View;

import com.belvadex.library.utils.BitmapUtils;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.activity.TOSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The maker's library as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void injectSetsTheLayoutAndTheViewsOfAScreen() {
        TOSActivity activity = Robolectric.buildActivity(TOSActivity.class).setup().get();
        View check = activity.findViewById(R.id.policy_1_check);
        assertNotNull(check);
        // assertSame rather than assertEquals proves that the field holds the instance found in
        // the inflated layout, not a copy.
        assertSame(check, ReflectionHelpers.getField(activity, "mPolicyCheck1"));
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatFitsBothBounds() {
        // Shorter side 200 is within 400 and 300 x 200 = 60000 pixels is within 160000, so the
        // loop never runs and 1 is returned.
        assertEquals(1, sampleSize(300, 200, 400, 400 * 400));
        // The shorter side decides: 3000 / 4 = 750 <= 800.
        assertEquals(4, sampleSize(4000, 3000, 800, 100000000));
        // The pixel count decides: 1000 x 750 is too many, 500 x 375 fits.
        assertEquals(8, sampleSize(4000, 3000, 3000, 250000));
        // 1200 / 3 would fit; the next power of two is taken.
        assertEquals(4, sampleSize(1200, 1200, 400, 100000000));
    }

    private static int sampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are read by computeSampleSize, so setting them directly
        // replaces decoding a real image.
        options.outWidth = width;
        options.outHeight = height;
        return BitmapUtils.computeSampleSize(options, minSideLength, maxNumOfPixels);
    }
}
