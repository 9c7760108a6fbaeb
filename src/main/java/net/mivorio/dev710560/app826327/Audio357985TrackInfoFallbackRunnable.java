package net.mivorio.dev710560.app826327;

final class Audio357985TrackInfoFallbackRunnable implements Runnable {
    final Audio357985 outer;
    final AudioItem item;

    Audio357985TrackInfoFallbackRunnable(Audio357985 audio357985, AudioItem item) {
        outer = audio357985;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio357985.access$5400(outer);
        Audio357985.access$5600(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio357985.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
