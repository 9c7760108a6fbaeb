package net.mivorio.dev710560.app826327;

final class Audio357979TrackInfoListener implements TrackInfoCallback {
    final Audio357979 audio;
    final AudioItem item;

    Audio357979TrackInfoListener(Audio357979 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio357979.access$5400(this.audio);

        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio357979.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio357979.access$5600(this.audio);

        this.audio.showDialog(2);
    }
}
