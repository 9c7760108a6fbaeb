package net.mivorio.dev710560.app826327;

final class Audio357517TrackInfoFallbackRunnable implements Runnable {
    final Audio357517 owner;
    final AudioItem item;

    Audio357517TrackInfoFallbackRunnable(Audio357517 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio357517.access$5400(owner);
        Audio357517.access$5600(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio357517.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
