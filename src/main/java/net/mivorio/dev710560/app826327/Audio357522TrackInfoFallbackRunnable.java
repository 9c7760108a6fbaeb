package net.mivorio.dev710560.app826327;

final class Audio357522TrackInfoFallbackRunnable implements Runnable
{
    Audio357522TrackInfoFallbackRunnable(final Audio357522 par1, final AudioItem par2)
    {
		super();
		this.this$0 = par1;
        this.item = par2;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio357522.access$5400(this.this$0);
        Audio357522.access$5600(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;

        Audio357522.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    private final AudioItem item;
    final Audio357522 this$0;
}
