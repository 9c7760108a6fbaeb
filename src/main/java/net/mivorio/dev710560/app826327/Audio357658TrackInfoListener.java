package net.mivorio.dev710560.app826327;

final class Audio357658TrackInfoListener implements TrackInfoCallback
{
	Audio357658TrackInfoListener(Audio357658 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio357658.access$5400(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio357658.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio357658.access$5600(audio);
		audio.showDialog(2);
	}

	private final Audio357658 audio;
	private final AudioItem item;
}
