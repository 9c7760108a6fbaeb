package net.mivorio.dev710560.app826327;

final class Audio357658TrackInfoFallbackRunnable implements Runnable
{
	Audio357658TrackInfoFallbackRunnable(Audio357658 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio357658.access$5400(audio);
		Audio357658.access$5600(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio357658.access$5100(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}

	private final Audio357658 audio;
	private final AudioItem item;
}
