package net.mivorio.dev710560.app826327;

final class Audio357634TrackInfoListener implements TrackInfoCallback {
	final Audio357634 activity;
	final AudioItem item;

	Audio357634TrackInfoListener(Audio357634 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 is the wait dialog, dialog 2 shows the track info
		activity.removeDialog(3);
		Audio357634.access$5400(activity);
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
		Audio357634.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio357634.access$5600(activity);
		activity.showDialog(2);
	}
}
