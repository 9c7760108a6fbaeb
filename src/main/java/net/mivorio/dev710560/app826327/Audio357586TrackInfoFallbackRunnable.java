package net.mivorio.dev710560.app826327;

final class Audio357586TrackInfoFallbackRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio357586 activity;

    Audio357586TrackInfoFallbackRunnable(Audio357586 audio357586, AudioItem audioitem)
    {
        activity = audio357586;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio357586.access$5400(activity);
        Audio357586.access$5600(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio357586.access$5100(activity);
        activity.showingTrack = true;
        activity.showDialog(2);
    }
}
