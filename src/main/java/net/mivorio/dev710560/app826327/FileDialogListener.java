/*
 * Passes a metadata task's results for one audio item back to its owner: fetched Shoutcast info
 * goes to an owner accessor together with the item, and an error id is stored on the owner only
 * for some button values.
 */
package net.mivorio.dev710560.app826327;

import android.content.DialogInterface;

/**
 * A listener for a dialog created by another class.
 */
final class FileDialogListener implements MetadataTask.DialogListener {
	final Audio357592 owner;
	final AudioItem item;
	
	FileDialogListener(Audio357592 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo newTrackInfo) {
		Audio357592.access$3300(owner, item, newTrackInfo);
	}

	@Override
	public final void onError(String id, int which) {
		// Any other value, such as BUTTON_NEGATIVE, leaves lastBadHtml unchanged.
		switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				owner.lastBadHtml = id;
				break;
		}
	}
}
