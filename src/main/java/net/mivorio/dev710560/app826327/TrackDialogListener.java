/*
 * Relays metadata-task callbacks for one audio item to the outer player, recording a failed URL on
 * some statuses and forwarding Shoutcast info along with the item.
 */
package net.mivorio.dev710560.app826327;

final class TrackDialogListener implements MetadataTask.DialogListener {
	final Audio357964 outer;
	final AudioItem item;

	TrackDialogListener(final Audio357964 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL.
		if (status == -3 || status == -1) {
			outer.lastFailedUrl = url;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio357964.access$3300(outer, item, info);
	}
}
