package net.mivorio.dev710560.app826327;

final class Audio357549TrackInfoListener implements TrackInfoCallback {
    final Audio357549 audio;
    final AudioItem item;

    Audio357549TrackInfoListener(Audio357549 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio357549.access$5400(this.audio);
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.uri;
        Audio357549.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio357549.access$5600(this.audio);
        this.audio.showDialog(2);
    }
}
