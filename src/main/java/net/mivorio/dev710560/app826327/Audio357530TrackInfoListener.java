package net.mivorio.dev710560.app826327;

final class Audio357530TrackInfoListener implements TrackInfoCallback {

    final Audio357530 outer;
    final AudioItem item;

    Audio357530TrackInfoListener(Audio357530 audio357530, AudioItem item) {
        this.outer = audio357530;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio357530.access$5400(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio357530.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio357530.access$5600(outer);
        outer.showDialog(2);
    }
}
