package net.mivorio.dev710560.app826327;

final class Audio357511TrackInfoFallbackRunnable implements Runnable {

    final Audio357511 owner;
    final AudioItem audioItem;

    Audio357511TrackInfoFallbackRunnable(Audio357511 audiolist, AudioItem audioitem) {
        owner = audiolist;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio357511.access$5400(owner);
        Audio357511.access$5600(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio357511.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
