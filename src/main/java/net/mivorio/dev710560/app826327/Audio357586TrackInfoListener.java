package net.mivorio.dev710560.app826327;

final class Audio357586TrackInfoListener
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio357586 activity;

    Audio357586TrackInfoListener(Audio357586 audio357586, AudioItem audioitem)
    {
        activity = audio357586;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio357586.access$5400(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio357586.access$5100(activity);
        activity.showingTrack = true;
        Audio357586.access$5600(activity);
        activity.showDialog(2);
    }
}
