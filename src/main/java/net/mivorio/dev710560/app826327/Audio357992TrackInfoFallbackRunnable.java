package net.mivorio.dev710560.app826327;

final class Audio357992TrackInfoFallbackRunnable implements Runnable {
   final Audio357992 activity;
   final AudioItem item;

   Audio357992TrackInfoFallbackRunnable(Audio357992 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio357992.access$5400(this.activity);
      Audio357992.access$5600(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio357992.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
