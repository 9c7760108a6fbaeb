package net.mivorio.dev710560.app826327;

final class Audio357654TrackInfoFallbackRunnable implements Runnable {
	final Audio357654 activity;
	final AudioItem audioItem;
	
	Audio357654TrackInfoFallbackRunnable(Audio357654 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio357654.access$5400(activity);
		Audio357654.access$5600(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio357654.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
