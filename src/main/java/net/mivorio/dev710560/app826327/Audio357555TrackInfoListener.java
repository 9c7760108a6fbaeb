package net.mivorio.dev710560.app826327;

final class Audio357555TrackInfoListener implements TrackInfoCallback {
	final Audio357555 activity;
	final AudioItem item;
	
	Audio357555TrackInfoListener(Audio357555 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: progress dialog shown while fetching track info
		activity.removeDialog(3);
		Audio357555.access$5400(activity);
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
		Audio357555.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio357555.access$5600(activity);
		// 2: track info dialog
		activity.showDialog(2);
	}
}
