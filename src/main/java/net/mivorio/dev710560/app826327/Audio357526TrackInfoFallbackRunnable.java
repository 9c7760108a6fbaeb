package net.mivorio.dev710560.app826327;

final class Audio357526TrackInfoFallbackRunnable implements Runnable {
	final Audio357526 activity;
	final AudioItem item;

	Audio357526TrackInfoFallbackRunnable(Audio357526 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio357526.access$5400(this.activity);
		Audio357526.access$5600(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio357526.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
