package net.mivorio.dev710560.app826327;

final class Audio357530TrackInfoFallbackRunnable implements Runnable {

    final Audio357530 outer;
    final AudioItem item;

    Audio357530TrackInfoFallbackRunnable(Audio357530 audio357530, AudioItem item) {
        this.outer = audio357530;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio357530.access$5400(outer);
        Audio357530.access$5600(outer);

        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio357530.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
