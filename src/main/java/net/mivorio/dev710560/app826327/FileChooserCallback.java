/*
 * Relays a MetadataTask's dialog outcomes to the Audio357958 activity for one AudioItem, storing
 * error HTML on the activity and passing fetched Shoutcast info along with the item.
 */
package net.mivorio.dev710560.app826327;

import android.app.Dialog;

final class FileChooserCallback implements MetadataTask.DialogListener {
	final Audio357958 activity;
	final AudioItem item;

	FileChooserCallback(Audio357958 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int whichButton) {
		// Remember the HTML only for the neutral or positive button.
		if (whichButton == Dialog.BUTTON_NEUTRAL
				|| whichButton == Dialog.BUTTON_POSITIVE)
			activity.lastInfoHtml = html;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		// The item captured at construction travels with the result.
		Audio357958.access$3300(activity, item, result);
	}
}
