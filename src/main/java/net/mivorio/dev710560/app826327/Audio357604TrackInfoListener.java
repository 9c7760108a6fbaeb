package net.mivorio.dev710560.app826327;

final class Audio357604TrackInfoListener implements TrackInfoCallback {
	final Audio357604 outer;
	final AudioItem item;

	Audio357604TrackInfoListener(Audio357604 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio357604.access$5400(outer);
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio357604.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio357604.access$5600(outer);
		outer.showDialog(2);
	}

}
