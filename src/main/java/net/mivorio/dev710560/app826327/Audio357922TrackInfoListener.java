package net.mivorio.dev710560.app826327;

final class Audio357922TrackInfoListener implements TrackInfoCallback {
    final Audio357922 owner;
    final AudioItem item;

    Audio357922TrackInfoListener(final Audio357922 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio357922.access$5400(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio357922.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio357922.access$5600(owner);
        owner.showDialog(2);
    }
}
