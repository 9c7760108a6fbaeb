package net.mivorio.dev710560.app826327;

final class Audio357536TrackInfoListener implements TrackInfoCallback {

    final Audio357536 activity;
    final AudioItem item;

    Audio357536TrackInfoListener(Audio357536 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio357536.access$5400(activity);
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
        Audio357536.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio357536.access$5600(activity);
        activity.showDialog(2);
    }
}
