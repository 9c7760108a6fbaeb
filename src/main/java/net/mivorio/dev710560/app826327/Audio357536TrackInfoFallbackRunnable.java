package net.mivorio.dev710560.app826327;

final class Audio357536TrackInfoFallbackRunnable implements Runnable {

    final Audio357536 activity;
    final AudioItem item;

    Audio357536TrackInfoFallbackRunnable(Audio357536 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio357536.access$5400(activity);
        Audio357536.access$5600(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio357536.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
