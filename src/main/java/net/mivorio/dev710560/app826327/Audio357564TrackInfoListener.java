package net.mivorio.dev710560.app826327;

final class Audio357564TrackInfoListener implements TrackInfoCallback {

	final Audio357564 activity;
	final AudioItem item;
	
	Audio357564TrackInfoListener(Audio357564 audio357564, AudioItem item) {
		activity = audio357564;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio357564.access$5400(activity);

		/*
		 * Use the tags when available, otherwise clear them.
		 */
		if (info != null) {
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio357564.access$5100(activity);

		activity.showingTrackInfo = true;
		Audio357564.access$5600(activity);
		activity.showDialog(2);
	}
}
