package net.mivorio.dev710560.app826327;

final class Audio357937Closure17 implements TrackInfoCallback {
  final Audio357937 activity;
  final AudioItem item;
  
  Audio357937Closure17(Audio357937 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) { activity.removeDialog(3); Audio357937.access$5400(activity); activity.detailTitle = item.title; if (trackInfo != null) { activity.detailArtist = trackInfo.artist; activity.detailAlbum = trackInfo.album; activity.detailGenre = trackInfo.genre; } else { activity.detailArtist = ""; activity.detailAlbum = ""; activity.detailGenre = ""; } activity.detailComment = ""; activity.detailDescription = item.description; Audio357937.access$5100(activity); activity.trackDetailsLoaded = true; Audio357937.access$5600(activity); activity.showDialog(2); }
}
