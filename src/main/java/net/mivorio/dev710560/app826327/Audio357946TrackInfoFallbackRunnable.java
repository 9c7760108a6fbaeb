package net.mivorio.dev710560.app826327;

final class Audio357946TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio357946 owner;
	final AudioItem item;

	Audio357946TrackInfoFallbackRunnable(Audio357946 audio357946, AudioItem audioitem)
	{
		owner = audio357946;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio357946.access$5400(owner);
		Audio357946.access$5600(owner);
		owner.editTitle = item.title;
		owner.editArtist = "";
		owner.editAlbum = "";
		owner.editGenre = "";
		owner.editComment = "";
		owner.editUrl = item.uri;
		Audio357946.access$5100(owner);
		owner.editingTrackInfo = true;
		owner.showDialog(2);
	}
}
