package net.mivorio.dev710560.app826327;

final class Audio357564TrackInfoFallbackRunnable implements Runnable {

	final Audio357564 activity;
	final AudioItem item;
	
	Audio357564TrackInfoFallbackRunnable(Audio357564 audio357564, AudioItem item) {
		activity = audio357564;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio357564.access$5400(activity);
		Audio357564.access$5600(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio357564.access$5100(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
