package net.mivorio.dev710560.app826327;

final class Audio357522TrackInfoFallbackRunnable implements Runnable
{
    Audio357522TrackInfoFallbackRunnable(final Audio357522 activity, final AudioItem item)
    {
		super();
		this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio357522.access$5400(this.activity);
        Audio357522.access$5600(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio357522.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    private final AudioItem item;
    final Audio357522 activity;
}
