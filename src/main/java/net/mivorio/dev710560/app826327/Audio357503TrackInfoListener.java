package net.mivorio.dev710560.app826327;

final class Audio357503TrackInfoListener implements TrackInfoCallback {
    final Audio357503 audio;
    final AudioItem item;

    Audio357503TrackInfoListener(Audio357503 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // remove the dialog
        this.audio.removeDialog(3);

        // no track is waiting for its info any more
        this.audio.pendingTrackItem = null;

        // set the values
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // show the dialog from its top
        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;

        // the task is done
        this.audio.pendingTask = null;
        this.audio.showDialog(2);
    }
}
