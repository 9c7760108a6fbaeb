/*
 * Swaps the fetching-progress dialog for the track info dialog, filling the activity's track info
 * fields from only the item's title and description.
 */
package net.mivorio.dev710560.app826327;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio357555 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio357555 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void run() {
		// 3: progress dialog shown while fetching track info
		activity.removeDialog(3);
		Audio357555.access$5400(activity);
		Audio357555.access$5600(activity);
		activity.trackInfoTitle = item.title;
		// Blanking these fields keeps values from a previously shown track from carrying over.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio357555.access$5100(activity);
		// Set before showDialog(2), so the flag is already true when that call runs.
		activity.showingTrackInfo = true;
		// 2: track info dialog
		activity.showDialog(2);
	}
}
