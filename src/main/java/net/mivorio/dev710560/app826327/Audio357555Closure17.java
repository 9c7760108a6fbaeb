package net.mivorio.dev710560.app826327;

final class Audio357555Closure17 implements TrackInfoCallback {
	final Audio357555 activity;
	final AudioItem item;
	
	Audio357555Closure17(Audio357555 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: progress dialog shown while fetching track info
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showTrackInfoDialog();
		// 2: track info dialog
		activity.showDialog(2);
	}
}
