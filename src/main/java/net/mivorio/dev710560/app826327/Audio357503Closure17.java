package net.mivorio.dev710560.app826327;

final class Audio357503Closure17 implements TrackInfoCallback {
    final Audio357503 audio;
    final AudioItem item;

    Audio357503Closure17(Audio357503 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        // remove the dialog
        this.audio.removeDialog(3);

        // disable all buttons
        this.audio.disableButtons();

        // set the values
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.artist = trackInfo.artist;
            this.audio.album = trackInfo.album;
            this.audio.genre = trackInfo.genre;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.genre = "";
        }
        this.audio.lyrics = "";
        this.audio.duration = this.item.duration;

        // display the track title
        this.audio.displayTrackTitle();

        this.audio.showingTrackInfo = true;

        // cancel the dismiss handler
        this.audio.cancelMetadataFade();
        this.audio.showDialog(2);
    }
}
