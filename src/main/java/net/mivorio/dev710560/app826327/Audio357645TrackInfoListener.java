package net.mivorio.dev710560.app826327;

final class Audio357645TrackInfoListener implements TrackInfoCallback {
  final Audio357645 activity;
  final AudioItem item;

  Audio357645TrackInfoListener(Audio357645 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo track) {
    // 3 is the loading dialog
    activity.removeDialog(3);
    Audio357645.access$5400(activity);

    activity.trackInfoTitle = item.title;
    if(track != null) {
      activity.trackInfoArtist = track.artist;
      activity.trackInfoAlbum = track.album;
      activity.trackInfoYear = track.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio357645.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio357645.access$5600(activity);
    // 2 is the track info dialog
    activity.showDialog(2);
  }
}
