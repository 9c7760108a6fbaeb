package net.mivorio.dev710560.app826327;

final class Audio357581TrackInfoFallbackRunnable implements Runnable
{
   final Audio357581 activity;
   final AudioItem item;    
   
   Audio357581TrackInfoFallbackRunnable(Audio357581 audio357581, AudioItem item) {
      activity = audio357581;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Audio357581.access$5400(activity);
      Audio357581.access$5600(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio357581.access$5100(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
