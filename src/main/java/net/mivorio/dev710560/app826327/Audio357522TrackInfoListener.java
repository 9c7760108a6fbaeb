package net.mivorio.dev710560.app826327;

final class Audio357522TrackInfoListener implements TrackInfoCallback
{
    Audio357522TrackInfoListener(final Audio357522 par1, final AudioItem par2)
    {
		super();
		this.this$0 = par1;
        this.item = par2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo par1TrackInfo)
    {
        this.this$0.removeDialog(3);
        Audio357522.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;

        if (par1TrackInfo != null)
        {
            this.this$0.trackInfoArtist = par1TrackInfo.artist;
            this.this$0.trackInfoAlbum = par1TrackInfo.album;
            this.this$0.trackInfoYear = par1TrackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;

        Audio357522.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio357522.access$5600(this.this$0);
        this.this$0.showDialog(2);
    }

    private final AudioItem item;
    final Audio357522 this$0;
}
