package net.mivorio.dev710560.app826327;

final class Audio357604TrackInfoFallbackRunnable implements Runnable {
	final Audio357604 outer;
	final AudioItem item;

	Audio357604TrackInfoFallbackRunnable(Audio357604 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio357604.access$5400(outer);
		Audio357604.access$5600(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio357604.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
