package net.mivorio.dev710560.app826327;

final class Audio357571TrackInfoListener implements
        TrackInfoCallback {
    final Audio357571 owner;
    private final AudioItem audioItem;

    Audio357571TrackInfoListener(Audio357571 activity, AudioItem item) {
        super();
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio357571.access$5400(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio357571.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio357571.access$5600(this.owner);
        this.owner.showDialog(2);
    }
}
