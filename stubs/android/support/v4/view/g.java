// Stand-in for the support library's MenuItemCompat, under its obfuscated name and member names:
// expands and collapses a menu item's action view (the refresh item's progress spinner).
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** collapseActionView: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.collapseActionView();
    }

    /** expandActionView: the item shows its action view. */
    public static void b(MenuItem item) {
        item.expandActionView();
    }
}
