package net.mivorio.dev710560.app826327;

final class Audio357932TrackInfoFallbackRunnable implements Runnable {
    final Audio357932 activity;

    Audio357932TrackInfoFallbackRunnable(Audio357932 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio357932.access$5400(activity);
        Audio357932.access$5600(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio357932.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
