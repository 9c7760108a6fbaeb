package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357596TrackInfoErrorRunnable implements Runnable
{
    final Audio357596 audio;
    
    Audio357596TrackInfoErrorRunnable(Audio357596 audio)
    {
        this.audio = audio;
    }
    
    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
