package net.mivorio.dev710560.app826327;

final class Audio357651TrackInfoFallbackRunnable
	implements Runnable
{
	private final Audio357651 activity;
	private final AudioItem item;

	Audio357651TrackInfoFallbackRunnable(Audio357651 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio357651.access$5400(activity);
		Audio357651.access$5600(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio357651.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
