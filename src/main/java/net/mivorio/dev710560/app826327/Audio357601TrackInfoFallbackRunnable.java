package net.mivorio.dev710560.app826327;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio357601TrackInfoFallbackRunnable implements Runnable {

	final Audio357601 outer;
	
    final AudioItem item;
    
	Audio357601TrackInfoFallbackRunnable(final Audio357601 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio357601.access$5400(outer);
		Audio357601.access$5600(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio357601.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
