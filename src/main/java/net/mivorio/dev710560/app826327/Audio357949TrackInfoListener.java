package net.mivorio.dev710560.app826327;

/** Fills in and shows the track info dialog once track info has been fetched */
final class Audio357949TrackInfoListener implements TrackInfoCallback {
  final Audio357949 owner;
  final AudioItem item;

  Audio357949TrackInfoListener(Audio357949 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio357949.access$5400(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum  = trackInfo.album;
      owner.trackInfoYear   = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum  = "";
      owner.trackInfoYear   = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio357949.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio357949.access$5600(owner);
    owner.showDialog(2);
  }
}
