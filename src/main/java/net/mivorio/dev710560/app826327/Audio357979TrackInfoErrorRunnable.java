package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357979TrackInfoErrorRunnable implements Runnable {
    final Audio357979 audio;

    Audio357979TrackInfoErrorRunnable(Audio357979 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
