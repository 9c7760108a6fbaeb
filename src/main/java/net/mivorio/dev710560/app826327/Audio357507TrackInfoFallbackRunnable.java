package net.mivorio.dev710560.app826327;

final class Audio357507TrackInfoFallbackRunnable implements Runnable
{

	Audio357507TrackInfoFallbackRunnable(Audio357507 activity, AudioItem audioitem)
	{
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio357507.access$5400(owner);
		Audio357507.access$5600(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio357507.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio357507 owner;
	final AudioItem item;
}
