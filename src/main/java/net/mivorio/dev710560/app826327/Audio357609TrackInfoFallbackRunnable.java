package net.mivorio.dev710560.app826327;

final class Audio357609TrackInfoFallbackRunnable implements Runnable {
   final Audio357609 activity;
   final AudioItem item;

   Audio357609TrackInfoFallbackRunnable(Audio357609 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Audio357609.access$5400(activity);
      Audio357609.access$5600(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio357609.access$5100(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
