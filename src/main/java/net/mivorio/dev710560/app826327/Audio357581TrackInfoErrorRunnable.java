package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357581TrackInfoErrorRunnable implements Runnable {  
   final Audio357581 activity;
   
   Audio357581TrackInfoErrorRunnable(Audio357581 audio357581) {
      activity = audio357581;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }

}
