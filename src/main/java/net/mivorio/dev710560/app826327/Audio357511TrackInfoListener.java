package net.mivorio.dev710560.app826327;

final class Audio357511TrackInfoListener implements TrackInfoCallback {

    final Audio357511 owner;
    final AudioItem audioItem;

    Audio357511TrackInfoListener(Audio357511 audiolist, AudioItem audioitem) {
        owner = audiolist;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio357511.access$5400(owner);
        owner.trackInfoTitle = audioItem.title;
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
        owner.trackInfoDescription = audioItem.description;
        Audio357511.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio357511.access$5600(owner);
        owner.showDialog(2);
    }

}
