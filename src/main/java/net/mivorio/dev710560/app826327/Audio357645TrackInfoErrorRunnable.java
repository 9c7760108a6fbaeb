package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357645TrackInfoErrorRunnable implements Runnable {

  final Audio357645 activity;

  Audio357645TrackInfoErrorRunnable(Audio357645 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    final Audio357645 a = activity;
    // 3 is the loading dialog
    a.removeDialog(3);
    Toast
        .makeText(a, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
