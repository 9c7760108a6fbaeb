package net.mivorio.dev710560.app826327;

final class Audio357953TrackInfoListener implements TrackInfoCallback {
    final Audio357953 audio;
    final AudioItem item;

    Audio357953TrackInfoListener(Audio357953 _audio, AudioItem _item) {
        audio = _audio; item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio357953.access$5400(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio357953.access$5100(audio);

        audio.showingTrackInfo = true;
        Audio357953.access$5600(audio);
        audio.showDialog(2);
    }
}
