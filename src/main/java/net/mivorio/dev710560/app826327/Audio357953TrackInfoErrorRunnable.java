package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357953TrackInfoErrorRunnable implements Runnable {
    final Audio357953 audio;

    Audio357953TrackInfoErrorRunnable(Audio357953 _audio) { audio = _audio; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
