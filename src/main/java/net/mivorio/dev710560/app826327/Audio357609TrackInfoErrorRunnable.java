package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357609TrackInfoErrorRunnable implements Runnable {
   final Audio357609 activity;

   Audio357609TrackInfoErrorRunnable(Audio357609 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
