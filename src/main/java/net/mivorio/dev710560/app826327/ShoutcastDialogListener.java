/*
 * Relays MetadataTask callbacks for one AudioItem to the Audio357555 activity: shoutcast info goes
 * onward with the item, and certain error codes keep the returned HTML.
 */
package net.mivorio.dev710560.app826327;

final class ShoutcastDialogListener implements MetadataTask.DialogListener {
	final Audio357555 activity;
	final AudioItem item;

	ShoutcastDialogListener(Audio357555 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onError(String html, int error) {
		switch (error) {
		// Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
		case -3:
		case -1:
			activity.lastBadHtml = html;
		}
	}

	@Override public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio357555.access$3300(activity, item, info);
	}
}
