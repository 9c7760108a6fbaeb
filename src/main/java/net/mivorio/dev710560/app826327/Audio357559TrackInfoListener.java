package net.mivorio.dev710560.app826327;

final class Audio357559TrackInfoListener implements TrackInfoCallback {

    Audio357559TrackInfoListener(final Audio357559 audio357559, final AudioItem audioitem1) {
        this.owner = audio357559;
        this.item = audioitem1;
    }

    final Audio357559 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        this.owner.removeDialog(3);
        Audio357559.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;

        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio357559.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio357559.access$5600(this.owner);
        this.owner.showDialog(2);
    }
}
