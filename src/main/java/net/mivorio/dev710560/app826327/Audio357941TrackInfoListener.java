package net.mivorio.dev710560.app826327;

final class Audio357941TrackInfoListener implements TrackInfoCallback {
    final Audio357941 owner;
    final AudioItem item;

    Audio357941TrackInfoListener(Audio357941 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio357941.access$5400(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio357941.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio357941.access$5600(owner);
        owner.showDialog(2);
    }
}
