package net.mivorio.dev710560.app826327;

final class Audio357522TrackInfoListener implements TrackInfoCallback
{
    Audio357522TrackInfoListener(final Audio357522 par1, final AudioItem par2)
    {
		super();
		this.activity = par1;
        this.item = par2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo par1TrackInfo)
    {
        this.activity.removeDialog(3);
        Audio357522.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        if (par1TrackInfo != null)
        {
            this.activity.trackInfoArtist = par1TrackInfo.artist;
            this.activity.trackInfoAlbum = par1TrackInfo.album;
            this.activity.trackInfoYear = par1TrackInfo.year;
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
