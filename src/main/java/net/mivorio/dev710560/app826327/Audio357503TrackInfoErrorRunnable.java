package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357503TrackInfoErrorRunnable implements Runnable {
    final Audio357503 audio;

    Audio357503TrackInfoErrorRunnable(Audio357503 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // remove the dialog
        this.audio.removeDialog(3);

        // show the error toast
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
