package net.mivorio.dev710560.app826327;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of every screen: sets the screen's layout under a toolbar, offers Up to the parent screen,
 * and reloads the screen's ad after a delay.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** How long after the screen is created its ad is loaded again, in ms. */
    private static final long AD_LOAD_DELAY = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Tells whether a screen can go Up to its parent.
     */
    public static class ParentChecker {
        /**
         * Whether one of the screen's parents (getParentClassNamesArray()) is an activity of this app.
         * themeName names the look the Up control takes; every screen asks for "material", the toolbar's arrow.
         */
        public boolean isReachable(MivorioActivity activity, String themeName) {
            return activity.getParentIntent() != null;
        }
    }

    /** Sets the screen's layout; called from onCreate, before the toolbar is put above it. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The class names of the screens this one goes Up to, the first one present taken. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen is created, with the toolbar's colour (-1 when the theme sets none) and the colour
     * of its text (-1: the screen takes it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called a while after the screen is created, to load its ad again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            addToolbar();
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(toolbar == null ? -1 : getToolbarColor(), -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Puts a toolbar, in the theme's toolbar_theme and colorPrimary, above the screen's layout. */
    private void addToolbar() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        toolbar = new Toolbar(toolbarTheme == 0 ? this : new ContextThemeWrapper(this, toolbarTheme));
        int color = getToolbarColor();
        if (color != -1) {
            toolbar.setBackgroundColor(color);
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(column);

        setSupportActionBar(toolbar);
        getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** The theme's colorPrimary, or -1. */
    private int getToolbarColor() {
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu: the menu is shown when the screen added items or it holds some. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean itemsAdded) {
        return itemsAdded || menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first of getParentClassNamesArray() that is an activity of this app, or null. */
    private Intent getParentIntent() {
        String[] parents = getParentClassNamesArray();
        if (parents == null) {
            return null;
        }
        for (String name : parents) {
            Intent intent = new Intent().setClassName(this, name);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
