package net.mivorio.dev710560.app826327;

final class Audio357937TrackInfoListener implements TrackInfoCallback {
  final Audio357937 activity;
  final AudioItem item;
  
  Audio357937TrackInfoListener(Audio357937 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) { activity.removeDialog(3); Audio357937.access$5400(activity); activity.trackInfoTitle = item.title; if (trackInfo != null) { activity.trackInfoArtist = trackInfo.artist; activity.trackInfoAlbum = trackInfo.album; activity.trackInfoYear = trackInfo.year; } else { activity.trackInfoArtist = ""; activity.trackInfoAlbum = ""; activity.trackInfoYear = ""; } activity.trackInfoShoutcast = ""; activity.trackInfoDescription = item.description; Audio357937.access$5100(activity); activity.showingTrackInfo = true; Audio357937.access$5600(activity); activity.showDialog(2); }
}
