package net.mivorio.dev710560.app826327;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: hosts MivorioPreferencesFragment.
 */
public class MivorioPreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MivorioPreferencesFragment()).commit();
        }
    }
}
