package net.mivorio.dev710560.app826327;

final class Audio357634TrackInfoFallbackRunnable implements Runnable {
	final Audio357634 activity;
	final AudioItem item;

	Audio357634TrackInfoFallbackRunnable(Audio357634 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// dialog 3 is the wait dialog, dialog 2 shows the track info
		activity.removeDialog(3);
		Audio357634.access$5400(activity);
		Audio357634.access$5600(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio357634.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
