package net.mivorio.dev710560.app826327;

/** Shows the track info dialog without fetched track details */
final class Audio357949TrackInfoFallbackRunnable implements Runnable {
  final Audio357949 owner;
  final AudioItem item;

  Audio357949TrackInfoFallbackRunnable(Audio357949 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio357949.access$5400(owner);
    Audio357949.access$5600(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio357949.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
