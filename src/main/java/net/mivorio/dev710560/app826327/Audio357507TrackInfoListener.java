package net.mivorio.dev710560.app826327;

final class Audio357507TrackInfoListener
	implements TrackInfoCallback
{

	Audio357507TrackInfoListener(Audio357507 activity, AudioItem audioitem)
	{
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio357507.access$5400(owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio357507.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio357507.access$5600(owner);
		owner.showDialog(2);
	}

	final Audio357507 owner;
	final AudioItem item;
}
