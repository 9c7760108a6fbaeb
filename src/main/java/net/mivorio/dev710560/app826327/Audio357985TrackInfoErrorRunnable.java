package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357985TrackInfoErrorRunnable implements Runnable {
    final Audio357985 outer;

    Audio357985TrackInfoErrorRunnable(Audio357985 audio357985) {
        outer = audio357985;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
