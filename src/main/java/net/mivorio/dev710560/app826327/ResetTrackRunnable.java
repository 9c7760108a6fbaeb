package net.mivorio.dev710560.app826327;

// Closes the progress dialog and shows the track info dialog
// with only the playlist entry's details.
final class ResetTrackRunnable implements Runnable {
	final Audio357958 activity;
	final AudioItem item;

	ResetTrackRunnable(Audio357958 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio357958.access$5400(activity);
		Audio357958.access$5600(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio357958.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
