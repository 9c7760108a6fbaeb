package net.mivorio.dev710560.app826327;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    /** Primary text on a dark background: white at 87%. */
    private static final int LIGHT_TEXT_COLOR = 0xDFFFFFFF;
    /** Primary text on a light background: black at 87%. */
    private static final int DARK_TEXT_COLOR = 0xDE000000;

    private ThemeUtils() {
    }

    public static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /** The width of one column, in pixels. */
    public static int getLayoutWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.layout_width);
    }

    /** The resource (a style, for R.attr.toolbar_theme) a theme attribute names; 0 when the theme sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }

        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /** The background colour of the given theme laid over the context's own. */
    public static int getThemeBackgroundColor(Context context, int theme) {
        TypedArray values = new ContextThemeWrapper(context, theme)
                .obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int color = values.getColor(0, Color.BLACK);

        values.recycle();
        return color;
    }

    /** The primary text colour that reads on the given background: light on dark, dark on light. */
    public static int getTextColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;

        return luminance < 0.5 ? LIGHT_TEXT_COLOR : DARK_TEXT_COLOR;
    }

    /** The secondary text colour on the given background: halfway between it and the primary one. */
    public static int getSecondaryTextColor(int background, int primary) {
        return Color.argb((Color.alpha(background) + Color.alpha(primary)) / 2,
                (Color.red(background) + Color.red(primary)) / 2,
                (Color.green(background) + Color.green(primary)) / 2,
                (Color.blue(background) + Color.blue(primary)) / 2);
    }

    /** The colour a theme attribute (such as R.attr.colorPrimary) holds; 0 when the theme sets none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }

        return context.getResources().getColor(value.resourceId, context.getTheme());
    }
}
