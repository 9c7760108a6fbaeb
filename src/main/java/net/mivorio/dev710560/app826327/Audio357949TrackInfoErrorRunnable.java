package net.mivorio.dev710560.app826327;

import android.widget.Toast;

/** Reports that track info could not be retrieved */
final class Audio357949TrackInfoErrorRunnable implements Runnable {
  final Audio357949 owner;

  Audio357949TrackInfoErrorRunnable(Audio357949 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
