package net.mivorio.dev710560.app826327;

final class Audio357549TrackInfoFallbackRunnable implements Runnable {
    final Audio357549 audio;
    final AudioItem item;

    Audio357549TrackInfoFallbackRunnable(Audio357549 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio357549.access$5400(this.audio);
        Audio357549.access$5600(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.uri;
        Audio357549.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
