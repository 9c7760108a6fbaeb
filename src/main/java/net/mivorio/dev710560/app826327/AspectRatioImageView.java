package net.mivorio.dev710560.app826327;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, fitting the width, the height or
 * both, optionally capped at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * If true, image is scaled to fit width
     */
    private final boolean fitWidth;

    /**
     * If true, image is scaled to fit height
     */
    private final boolean fitHeight;

    /**
     * The resource id of the parent view to use for calculating the max size
     */
    private final int parentId;

    /**
     * Maximum ratio of image's width to the parent's width
     */
    private final double widthRatio;

    /**
     * Maximum ratio of image's height to the parent's height
     */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // get attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.AspectRatioImageView, defStyle, 0);
        // Index 0 is a flag value: bit 1 turns on fitWidth, bit 2 turns on fitHeight, and both
        // bits together fit the image inside both limits. The indices are positions in the
        // styleable array, so they must follow its order.
        this.fitWidth = ((a.getInt(0, 0) & 1) == 1);
        this.fitHeight = ((a.getInt(0, 0) & 2) == 2);
        // -1 means no ancestor is used to cap the size.
        this.parentId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get the current measure spec modes
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // get the current measure spec sizes
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // max out the available size at the view's specified size
        double maxSizeWidth = MeasureSpec.getSize(widthMeasureSpec)-paddingWidth;
        double maxSizeHeight = MeasureSpec.getSize(heightMeasureSpec)-paddingHeight;

        // The ancestor cap only applies when an id is set and at least one ratio differs from 1.
        if (this.parentId != -1 && (this.widthRatio != 1.0f || this.heightRatio != 1.0f)) {
            // find the parent view with this
            View parent = (this.getParent() instanceof View) ? (View)this.getParent() : null;
            // Walks up to the first ancestor with a matching id. If none matches, the limits stay
            // at the spec sizes.
            while (parent != null) {
                // if it matches
                if (parent.getId() == this.parentId) {
                    // get the layout params of this instance
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double parentWidth, parentHeight = 0.0f;

                        // A fixed layout size is used as given. For match_parent or wrap_content
                        // (negative values) the measured size is used, which is 0 before the
                        // ancestor has been measured.
                        if (lp.width > 0) {
                            parentWidth = lp.width;
                        } else {
                            parentWidth = parent.getMeasuredWidth();
                        }

                        // Example: ancestor width 400, ratio 0.5, padding 20 gives a cap of 180.
                        parentWidth = (parentWidth*this.widthRatio)-paddingWidth;

                        if (lp.height > 0) {
                            parentHeight = lp.height;
                        } else {
                            parentHeight = parent.getMeasuredHeight();
                        }

                        parentHeight = (parentHeight*this.heightRatio)-paddingHeight;

                        // A cap only lowers a limit, never raises it, and a cap of zero or less is
                        // ignored.
                        if (parentWidth > 0.0f && maxSizeWidth > parentWidth) {
                            maxSizeWidth = parentWidth;
                        }

                        if (parentHeight > 0.0f && maxSizeHeight > parentHeight) {
                            maxSizeHeight = parentHeight;
                        }
                    }
                    break;
                } else {
                    final ViewParent next = parent.getParent();
                    parent = (next instanceof View) ? (View)next : null;
                }
            }
        }

        // get the drawable for the image
        final Drawable d = this.getDrawable();
        if (d != null) {
            // check if we need to fit width and height
            if (this.fitWidth && this.fitHeight) {
                // get the drawable dimensions
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();

                // make sure we have a non-zero size
                if (dwidth > 0.0f && dheight > 0.0f) {
                    // get the scale multipliers
                    final double dxa = Math.abs(maxSizeWidth/dwidth);
                    final double dya = Math.abs(maxSizeHeight/dheight);
                    // find the smaller multiplier
                    final double dscale = Math.min(dxa, dya);
                    // update the raw sizes
                    widthSize = ((int)((dwidth*dscale)+0.5));
                    heightSize = ((int)((dheight*dscale)+0.5));
                    // calculate the sizes using the modes
                    widthMode = MeasureSpec.EXACTLY;
                    heightMode = MeasureSpec.EXACTLY;

                    // re-measure
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize+paddingWidth, widthMode), MeasureSpec.makeMeasureSpec(heightSize+paddingHeight, heightMode));
                } else {
                    // can't adjust size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitWidth) {
                // get the drawable dimensions
                final double dwidth = d.getIntrinsicWidth();

                // make sure we have a non-zero size
                if (dwidth > 0.0f) {
                    // calculate the height for the width
                    final double dheight = d.getIntrinsicHeight();
                    // Example: a width limit of 300 and a 100x50 drawable give a height of 150.
                    // The width spec is passed on unchanged, so the cap only affects the height.
                    heightSize = ((int)(((maxSizeWidth*dheight)/dwidth)+0.5));
                    // calculate the sizes using the modes
                    heightMode = MeasureSpec.EXACTLY;

                    // re-measure
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize+paddingHeight, heightMode));
                } else {
                    // can't adjust size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitHeight) {
                // get the drawable dimensions
                final double dheight = d.getIntrinsicHeight();

                // make sure we have a non-zero size
                if (dheight > 0.0f) {
                    // calculate the width for the height
                    final double dwidth = d.getIntrinsicWidth();
                    // Mirror of fitWidth: the width follows the height limit, and the height spec
                    // is left as it came.
                    widthSize = ((int)(((maxSizeHeight*dwidth)/dheight)+0.5));
                    // calculate the sizes using the modes
                    widthMode = MeasureSpec.EXACTLY;

                    // re-measure
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize+paddingWidth, widthMode), heightMeasureSpec);
                } else {
                    // can't adjust size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // pass on to the base implementation
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // pass on to the base implementation
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
