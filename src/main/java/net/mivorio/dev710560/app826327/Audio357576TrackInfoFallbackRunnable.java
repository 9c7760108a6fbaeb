package net.mivorio.dev710560.app826327;

final class Audio357576TrackInfoFallbackRunnable implements Runnable {

    Audio357576TrackInfoFallbackRunnable(Audio357576 audio357576, AudioItem audioitem) {
        super();
        owner = audio357576;
        item = audioitem;
    }

    public final void run() {
        owner.removeDialog(3);
        Audio357576.access$5400(owner);
        Audio357576.access$5600(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio357576.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio357576 owner;
    final AudioItem item;
}
