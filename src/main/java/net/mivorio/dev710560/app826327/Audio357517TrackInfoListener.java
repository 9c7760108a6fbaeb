package net.mivorio.dev710560.app826327;

/** Shows the track info dialog once the track info has been fetched. */
final class Audio357517TrackInfoListener implements TrackInfoCallback {
    final Audio357517 owner;
    final AudioItem item;

    Audio357517TrackInfoListener(Audio357517 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio357517.access$5400(owner);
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
        Audio357517.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio357517.access$5600(owner);
        owner.showDialog(2);
    }
}
