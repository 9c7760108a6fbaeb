package net.mivorio.dev710560.app826327;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio357555 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio357555 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void run() {
		// 3: progress dialog shown while fetching track info
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.showTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// 2: track info dialog
		activity.showDialog(2);
	}
}
