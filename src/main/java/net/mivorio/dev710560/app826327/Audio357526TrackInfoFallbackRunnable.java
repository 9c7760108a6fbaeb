package net.mivorio.dev710560.app826327;

final class Audio357526TrackInfoFallbackRunnable implements Runnable {
	final Audio357526 this_0;
	final AudioItem val$item;

	Audio357526TrackInfoFallbackRunnable(Audio357526 activity, AudioItem item) {
		this.this_0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this_0.removeDialog(3);
		Audio357526.access$5400(this.this_0);
		Audio357526.access$5600(this.this_0);
		this.this_0.trackInfoTitle = this.val$item.title;
		this.this_0.trackInfoArtist = "";
		this.this_0.trackInfoAlbum = "";
		this.this_0.trackInfoYear = "";
		this.this_0.trackInfoShoutcast = "";
		this.this_0.trackInfoDescription = this.val$item.description;
		Audio357526.access$5100(this.this_0);
		this.this_0.showingTrackInfo = true;
		this.this_0.showDialog(2);
	}
}
