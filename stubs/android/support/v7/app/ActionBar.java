// Stand-in for the support library's ActionBar, under the obfuscated member names the app calls;
// each one sets the framework action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayShowHomeEnabled(true) */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** setDisplayShowCustomEnabled(false) */
    public void b() {
        bar.setDisplayShowCustomEnabled(false);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void c(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setTitle */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
