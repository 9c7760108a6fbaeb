package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String PAGE = "file:///android_asset/Website614964/index.html";

    /** Each kind of link on the page: the link, the intent's action and data, and the toast when no app takes it. */
    private static final Object[][] LINKS = {
            {"tel:+15555550123", Intent.ACTION_DIAL, "tel:+15555550123", R.string.dialer_not_available},
            {"sms:+15555550123", Intent.ACTION_VIEW, "sms:+15555550123", R.string.no_app_found_to_open_url},
            {"smsto:+15555550123", Intent.ACTION_SENDTO, "smsto:+15555550123", R.string.no_app_found_to_open_url},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", R.string.no_email_clients_configured},
            {"geo:0,0?q=Berlin", Intent.ACTION_VIEW, "geo:0,0?q=Berlin", R.string.no_app_found_to_open_map_location},
            {"market://details?id=net.mivorio.dev710560.app826327", Intent.ACTION_VIEW,
                    "market://details?id=net.mivorio.dev710560.app826327", R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ", R.string.no_app_found_to_open_url},
            {"intent://scan/#Intent;scheme=zxing;end", Intent.ACTION_VIEW, "zxing://scan/", R.string.failed_to_open_url},
            {"mivorio://open", Intent.ACTION_VIEW, "mivorio://open", R.string.failed_to_open_url},
    };

    /** Opens the web screen from the launcher's row. */
    private static Website614964 openFromLauncher() {
        MivorioMainActivity launcher = Robolectric.setupActivity(MivorioMainActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        shadowOf(list).performItemClick(Arrays.asList(classes).indexOf(Website614964.class.getName()));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Website614964 screen = Robolectric.buildActivity(Website614964.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void loadsItsPageAndReloadsOnRefresh() {
        Website614964 screen = openFromLauncher();
        assertEquals(PAGE, shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("Website", screen.getActionBar().getTitle().toString());

        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        client.onPageStarted(screen.webView, PAGE, null);
        assertTrue(screen.refreshMenuItem.isActionViewExpanded());
        client.onPageFinished(screen.webView, PAGE);
        assertFalse(screen.refreshMenuItem.isActionViewExpanded());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(screen.webView).getReloadInvocations());
    }

    @Test
    public void handsEachKindOfLinkToItsApp() throws Exception {
        Website614964 screen = openFromLauncher();
        String page = asset(screen, "Website614964/index.html");
        ComponentName apps = new ComponentName("com.example.apps", "com.example.apps.Handler");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(apps);
        for (Object[] link : LINKS) {
            android.content.IntentFilter filter = new android.content.IntentFilter((String) link[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(Uri.parse((String) link[2]).getScheme());
            shadowOf(screen.getPackageManager()).addIntentFilterForActivity(apps, filter);
        }
        shadowOf(screen.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();

        for (Object[] link : LINKS) {
            assertTrue(link[0] + " on the page", page.contains("href=\"" + link[0] + "\""));
            assertTrue(client.shouldOverrideUrlLoading(screen.webView, (String) link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0] + "", link[1], started.getAction());
            assertEquals(link[2], Uri.decode(started.getDataString()));
        }
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void toastsWhenNoAppTakesALink() {
        Website614964 screen = openFromLauncher();
        shadowOf(screen.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        for (Object[] link : LINKS) {
            client.shouldOverrideUrlLoading(screen.webView, (String) link[0]);
            int message = (Integer) link[3];
            String expected = message == R.string.failed_to_open_url
                    ? screen.getString(message, link[0]) : screen.getString(message);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void pageLinksStayInTheScreen() {
        Website614964 screen = openFromLauncher();
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, "file:///android_asset/Website614964/page.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void handsADownloadToTheSystem() {
        Website614964 screen = openFromLauncher();
        String file = "file:///android_asset/Website614964/sample.zip";
        shadowOf(screen.webView).getDownloadListener()
                .onDownloadStart(file, "agent", "attachment", "application/zip", 138);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(file), started.getData());
        assertEquals("application/zip", started.getType());
    }

    @Test
    public void backGoesBackInTheHistoryThenLeaves() {
        Website614964 screen = openFromLauncher();
        shadowOf(screen.webView).pushEntryToHistory(PAGE);
        shadowOf(screen.webView).pushEntryToHistory("file:///android_asset/Website614964/page.html");
        pressBack(screen);
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        pressBack(screen);
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upGoesToTheLauncher() {
        Website614964 screen = openFromLauncher();
        assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MivorioMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    private static void pressBack(Website614964 screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String asset(Website614964 screen, String name) throws Exception {
        try (InputStream in = screen.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
