package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsItsScreensAndOpensTheOneTapped() {
        MivorioMainActivity launcher = Robolectric.setupActivity(MivorioMainActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        String[] titles = launcher.getResources().getStringArray(R.array.launcher_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(classes.length, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            assertEquals(classes[i], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void menuOpensAboutWithItsTexts() {
        MivorioMainActivity launcher = Robolectric.setupActivity(MivorioMainActivity.class);
        shadowOf(launcher).clickMenuItem(R.id.about);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class, started).setup().get();

        assertEquals("Version 5.1.2", text(about, R.id.app_version));
        assertTrue(text(about, R.id.app_developer).contains("Developed by sampledev"));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        assertEquals("About Program", about.getActionBar().getTitle().toString());

        about.findViewById(R.id.mivorio_logo).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app"), view.getData());
    }

    @Test
    public void menuOpensTheSettings() {
        MivorioMainActivity launcher = Robolectric.setupActivity(MivorioMainActivity.class);
        shadowOf(launcher).clickMenuItem(R.id.settings);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        MivorioPreferencesActivity settings = Robolectric.buildActivity(MivorioPreferencesActivity.class, started).setup().get();
        assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof MivorioPreferencesFragment);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
