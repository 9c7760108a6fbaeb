package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357635TrackInfoErrorRunnable implements Runnable {
    final Audio357635 audio;

    Audio357635TrackInfoErrorRunnable(Audio357635 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
