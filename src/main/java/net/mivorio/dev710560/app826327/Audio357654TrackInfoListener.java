package net.mivorio.dev710560.app826327;

final class Audio357654TrackInfoListener implements TrackInfoCallback {
	final Audio357654 activity; final AudioItem audioItem;
	Audio357654TrackInfoListener(Audio357654 activity, AudioItem audioItem) { this.activity = activity; this.audioItem = audioItem; }
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		Audio357654.access$5400(activity);
		activity.trackInfoTitle = audioItem.title;
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio357654.access$5100(activity);
		activity.showingTrackInfo = true;
		
		Audio357654.access$5600(activity);
		activity.showDialog(2);
	}
}
