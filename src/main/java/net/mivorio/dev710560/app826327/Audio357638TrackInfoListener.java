package net.mivorio.dev710560.app826327;

final class Audio357638TrackInfoListener implements TrackInfoCallback {
    final Audio357638 activity;
    final AudioItem item;

    Audio357638TrackInfoListener(Audio357638 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio357638.access$5400(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio357638.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio357638.access$5600(activity);
        activity.showDialog(2);
    }
}
