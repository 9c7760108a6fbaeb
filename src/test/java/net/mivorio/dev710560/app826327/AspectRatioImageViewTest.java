package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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

    // a parent id that no ancestor has: the search stops at the window's root, and the view still lays out
    @Test
    public void aParentIdThatNoAncestorHasLeavesTheViewToItsOwnSize() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 150));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, view.getWidth());
    }

    // a grid on a shown activity's layout: once laid out it takes the column count whose columns come nearest
    // R.dimen.layout_width / its minimum (R.bool.use_dynamic_columns is on), never fewer than that minimum, and the
    // same count again when it comes back into the window
    @Test
    public void theGridTakesTheColumnsItsWidthHoldsAndTheListLetsGoOfItsAdapterOutOfTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        int column = activity.getResources().getDimensionPixelSize(R.dimen.layout_width);
        int[][] widthsAndSpans = {{3 * column, 6}, {column / 2, 2}};
        for (int[] widthAndSpan : widthsAndSpans) {
            DetachingRecyclerView list = new DetachingRecyclerView(activity);
            ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
            list.setLayoutManager(grid);
            list.setAdapter(new PlaylistAdapter(activity, position -> { }, (menu, position) -> { },
                    new Playlist.PlaylistExpander("Grid", "Grid").expand(new String[] {"a", "b", "c", "d", "e"},
                            new String[5], new String[5], new String[] {"asset", "asset", "asset", "asset", "asset"})
                            .build(), R.layout.audio_list_row_audio357564));
            root.addView(list, new FrameLayout.LayoutParams(widthAndSpan[0], ViewGroup.LayoutParams.WRAP_CONTENT));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(widthAndSpan[0], list.getWidth());
            assertEquals(widthAndSpan[1], grid.getSpanCount());

            root.removeView(list);
            assertNull(list.getAdapter());
            root.addView(list, new FrameLayout.LayoutParams(widthAndSpan[0], ViewGroup.LayoutParams.WRAP_CONTENT));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(widthAndSpan[1], grid.getSpanCount());
        }
    }
}
