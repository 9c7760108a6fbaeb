package net.mivorio.dev710560.app826327;

final class Audio357989TrackInfoListener implements TrackInfoCallback {
	final Audio357989 owner;
	final AudioItem item;
	Audio357989TrackInfoListener(Audio357989 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		Audio357989.access$5400(owner);
		owner.trackTitle = item.title;
		if (track != null) {
			owner.trackArtist = track.artist;
			owner.trackAlbum = track.album;
			owner.trackYear = track.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio357989.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio357989.access$5600(owner);
		owner.showDialog(2);
	}
}
