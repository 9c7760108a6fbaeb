package net.mivorio.dev710560.app826327;

final class Audio357526TrackInfoListener implements TrackInfoCallback {
	final Audio357526 activity;
	final AudioItem item;

	Audio357526TrackInfoListener(Audio357526 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audio357526.access$5400(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		if (null != info) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio357526.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio357526.access$5600(this.activity);
		this.activity.showDialog(2);
	}
}
