package net.mivorio.dev710560.app826327;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: builds the launcher activity under Robolectric and prints its rows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MivorioMainActivity launcher = Robolectric.setupActivity(MivorioMainActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        System.out.println(launcher.getString(R.string.app_name));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
