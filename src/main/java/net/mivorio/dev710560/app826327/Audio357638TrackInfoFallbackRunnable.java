package net.mivorio.dev710560.app826327;

final class Audio357638TrackInfoFallbackRunnable implements Runnable {
    final Audio357638 activity;
    final AudioItem item;

    Audio357638TrackInfoFallbackRunnable(Audio357638 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio357638.access$5400(activity);
        Audio357638.access$5600(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio357638.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
