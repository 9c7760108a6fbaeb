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

        // no track is waiting for its info any more
        this.audio.pendingTrackItem = null;

        // the task is done
        this.audio.pendingTask = null;

        // set the values
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // show the dialog from its top
        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;

        this.audio.showDialog(2);
    }

}
