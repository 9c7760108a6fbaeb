/*
 * A preference fragment whose final onCreatePreferences is empty, so it loads no preference
 * entries and subclasses cannot override that step.
 */
package net.mivorio.dev710560.app826327;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
