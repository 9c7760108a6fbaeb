/*
 * Replaces dialog 3 with dialog 2, loading the track-info fields from one audio item before the
 * dialog is shown.
 */
package net.mivorio.dev710560.app826327;

final class TrackDialogRunnable implements Runnable {
	final Audio357964 outer;
	final AudioItem item;

	TrackDialogRunnable(final Audio357964 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio357964.access$5400(outer);
		Audio357964.access$5600(outer);
		outer.trackInfoTitle = item.title;
		// Blanked so values from an earlier track cannot linger; only title and description come
		// from the item.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio357964.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
