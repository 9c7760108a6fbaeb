package net.mivorio.dev710560.app826327;

final class Audio357932TrackInfoListener implements TrackInfoCallback {
    final Audio357932 activity;

    Audio357932TrackInfoListener(Audio357932 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio357932.access$5400(activity);
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio357932.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio357932.access$5600(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
}
