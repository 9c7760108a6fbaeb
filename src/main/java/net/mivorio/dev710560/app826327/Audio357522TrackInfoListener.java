package net.mivorio.dev710560.app826327;

final class Audio357522TrackInfoListener implements TrackInfoCallback
{
    Audio357522TrackInfoListener(final Audio357522 activity, final AudioItem item)
    {
		super();
		this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        this.activity.removeDialog(3);
        Audio357522.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio357522.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio357522.access$5600(this.activity);
        this.activity.showDialog(2);
    }

    private final AudioItem item;
    final Audio357522 activity;
}
