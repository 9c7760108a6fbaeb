package net.mivorio.dev710560.app826327;

final class Audio357946TrackInfoListener
	implements TrackInfoCallback
{
	final Audio357946 owner;
	final AudioItem item;

	Audio357946TrackInfoListener(Audio357946 audio357946, AudioItem audioitem)
	{
		owner = audio357946;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio357946.access$5400(owner);
		owner.editTitle = item.title;
		if(trackinfo != null)
		{
			owner.editArtist = trackinfo.artist;
			owner.editAlbum = trackinfo.album;
			owner.editGenre = trackinfo.genre;
		} else
		{
			owner.editArtist = "";
			owner.editAlbum = "";
			owner.editGenre = "";
		}
		owner.editComment = "";
		owner.editUrl = item.uri;
		Audio357946.access$5100(owner);
		owner.editingTrackInfo = true;
		Audio357946.access$5600(owner);
		owner.showDialog(2);
	}
}
