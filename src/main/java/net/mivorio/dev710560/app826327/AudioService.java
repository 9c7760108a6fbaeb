package net.mivorio.dev710560.app826327;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist in the background.
 */
public class AudioService extends Service {
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    // called by the playlist managers when a playlist has been loaded
    static void onPlaylistLoaded(Playlist playlist) {
    }

    // called by the playlist managers when a playlist has been expanded
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
