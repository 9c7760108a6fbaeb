package net.mivorio.dev710560.app826327;

final class Audio357941TrackInfoFallbackRunnable implements Runnable {
    final Audio357941 owner;
    final AudioItem item;

    Audio357941TrackInfoFallbackRunnable(Audio357941 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio357941.access$5400(owner);
        Audio357941.access$5600(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio357941.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
