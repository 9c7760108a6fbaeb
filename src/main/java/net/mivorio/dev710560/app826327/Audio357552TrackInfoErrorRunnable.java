package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357552TrackInfoErrorRunnable
implements Runnable
{
    final Audio357552 outer;
    
    Audio357552TrackInfoErrorRunnable(Audio357552 audio) {
        outer = audio;
        
    }
    
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
