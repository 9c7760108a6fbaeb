package net.mivorio.dev710560.app826327;

final class Audio357571TrackInfoFallbackRunnable implements Runnable {
    final Audio357571 owner;
    private final AudioItem audioItem;

    Audio357571TrackInfoFallbackRunnable(Audio357571 activity, AudioItem item) {
        super();
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio357571.access$5400(this.owner);
        Audio357571.access$5600(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio357571.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
