package net.mivorio.dev710560.app826327;

final class Audio357576TrackInfoListener implements TrackInfoCallback {

    Audio357576TrackInfoListener(Audio357576 audio357576, AudioItem audioitem) {
        super();
        owner = audio357576;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio357576.access$5400(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio357576.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio357576.access$5600(owner);
        owner.showDialog(2);
    }

    final Audio357576 owner;
    final AudioItem item;
}
