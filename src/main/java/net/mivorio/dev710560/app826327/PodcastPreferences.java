package net.mivorio.dev710560.app826327;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** How the screens play their tracks: the "player_type" setting, STREAM by default. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
