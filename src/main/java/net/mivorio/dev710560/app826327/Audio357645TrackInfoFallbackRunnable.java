package net.mivorio.dev710560.app826327;

final class Audio357645TrackInfoFallbackRunnable implements Runnable {
  final Audio357645 activity;
  final AudioItem item;

  Audio357645TrackInfoFallbackRunnable(Audio357645 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // 3 is the loading dialog
    activity.removeDialog(3);
    Audio357645.access$5400(activity);
    Audio357645.access$5600(activity);

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio357645.access$5100(activity);
    activity.showingTrackInfo = true;

    // 2 is the track info dialog
    activity.showDialog(2);
  }
}
