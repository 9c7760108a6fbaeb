package net.mivorio.dev710560.app826327;

final class Audio357985TrackInfoListener implements TrackInfoCallback {
    final Audio357985 outer;
    final AudioItem item;

    Audio357985TrackInfoListener(Audio357985 audio357985, AudioItem item) {
        outer = audio357985;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio357985.access$5400(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio357985.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio357985.access$5600(outer);
        outer.showDialog(2);
    }
}
