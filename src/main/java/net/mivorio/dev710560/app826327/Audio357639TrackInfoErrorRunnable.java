package net.mivorio.dev710560.app826327;

import android.widget.Toast;

    final class Audio357639TrackInfoErrorRunnable implements Runnable {

        final Audio357639 outer;

        Audio357639TrackInfoErrorRunnable(Audio357639 audio357639) {
            outer = audio357639;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
