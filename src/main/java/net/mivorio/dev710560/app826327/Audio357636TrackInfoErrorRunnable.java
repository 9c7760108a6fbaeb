package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357636TrackInfoErrorRunnable implements Runnable {
    final Audio357636 audio;

    Audio357636TrackInfoErrorRunnable(Audio357636 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
