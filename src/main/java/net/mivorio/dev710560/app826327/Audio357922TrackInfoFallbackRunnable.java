package net.mivorio.dev710560.app826327;

final class Audio357922TrackInfoFallbackRunnable implements Runnable {
    final Audio357922 owner;
    final AudioItem item;

    Audio357922TrackInfoFallbackRunnable(final Audio357922 audio, final AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio357922.access$5400(this.owner);
        Audio357922.access$5600(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio357922.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
