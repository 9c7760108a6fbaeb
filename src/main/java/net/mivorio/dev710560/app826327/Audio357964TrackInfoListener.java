package net.mivorio.dev710560.app826327;

final class Audio357964TrackInfoListener implements TrackInfoCallback {
	final Audio357964 outer;
	final AudioItem item;

	Audio357964TrackInfoListener(final Audio357964 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		
		Audio357964.access$5400(outer);
		
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio357964.access$5100(outer);
		outer.showingTrackInfo = true;
		
		Audio357964.access$5600(outer);
		outer.showDialog(2);
	}
}
