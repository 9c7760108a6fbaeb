package net.mivorio.dev710560.app826327;

final class Audio357633TrackInfoFallbackRunnable implements Runnable {
    final Audio357633 audio;
    final AudioItem item;

    Audio357633TrackInfoFallbackRunnable(Audio357633 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio357633.access$5400(audio);
        Audio357633.access$5600(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio357633.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
