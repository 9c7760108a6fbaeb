package net.mivorio.dev710560.app826327;

final class Audio357581TrackInfoListener implements TrackInfoCallback {  
   final Audio357581 activity;
   final AudioItem item;    
   
   Audio357581TrackInfoListener(Audio357581 audio357581, AudioItem item) {
      activity = audio357581;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      activity.removeDialog(3);
      Audio357581.access$5400(activity);
      activity.trackInfoTitle = item.title;
      if(trackinfo!=null)
      {
          activity.trackInfoArtist = trackinfo.artist;
          activity.trackInfoAlbum = trackinfo.album;
          activity.trackInfoYear = trackinfo.year;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio357581.access$5100(activity);
      activity.showingTrackInfo = true;
      Audio357581.access$5600(activity);
      activity.showDialog(2);
   }
}
