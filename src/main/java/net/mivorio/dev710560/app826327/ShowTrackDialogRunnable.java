/*
 * Replaces the owner's dialog 3 with dialog 2: it removes dialog 3, calls two owner helpers, fills
 * the track info fields from the item, and then flags and shows dialog 2.
 */
package net.mivorio.dev710560.app826327;

final class ShowTrackDialogRunnable implements Runnable {
	final Audio357592 owner;
	final AudioItem item;

	ShowTrackDialogRunnable(Audio357592 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio357592.access$5400(owner);
		Audio357592.access$5600(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are reset to empty strings so values from an earlier
		// item do not carry over.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio357592.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
