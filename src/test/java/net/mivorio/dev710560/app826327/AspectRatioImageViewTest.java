package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(String fit) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        ColorDrawable drawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsTheDrawableInsideBothSides() {
        AspectRatioImageView view = view("width|height");
        measure(view, 400, 400);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitsTheWidthAndDerivesTheHeight() {
        AspectRatioImageView view = view("width");
        measure(view, 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }
}
