package net.mivorio.dev710560.app826327;

final class Audio357953TrackInfoFallbackRunnable implements Runnable {
    final Audio357953 audio;
    final AudioItem item;

    Audio357953TrackInfoFallbackRunnable(Audio357953 _audio, AudioItem _item) {
        audio = _audio; item = _item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio357953.access$5400(audio);
        Audio357953.access$5600(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio357953.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
