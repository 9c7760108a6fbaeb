package net.mivorio.dev710560.app826327;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio357503 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio357503 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // remove the dialog
        this.audio.removeDialog(3);

        // disable all buttons
        this.audio.disableButtons();

        // cancel the dismiss handler
        this.audio.cancelMetadataFade();

        // set the values
        this.audio.trackTitle = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.lyrics = "";
        this.audio.duration = this.item.duration;

        // display the track title
        this.audio.displayTrackTitle();

        this.audio.showingTrackInfo = true;

        this.audio.showDialog(2);
    }

}
