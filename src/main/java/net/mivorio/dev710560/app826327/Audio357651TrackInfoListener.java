package net.mivorio.dev710560.app826327;

final class Audio357651TrackInfoListener
	implements TrackInfoCallback
{
	private final Audio357651 activity;
	private final AudioItem item;

	Audio357651TrackInfoListener(Audio357651 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		Audio357651.access$5400(activity);
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio357651.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio357651.access$5600(activity);
		activity.showDialog(2);
	}
}
