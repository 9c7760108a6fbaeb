package net.mivorio.dev710560.app826327;

final class Audio357592TrackInfoListener implements TrackInfoCallback {
	final Audio357592 owner;
	final AudioItem item;

	Audio357592TrackInfoListener(Audio357592 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		Audio357592.access$5400(owner);
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio357592.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio357592.access$5600(owner);
		owner.showDialog(2);
	}
}
