package net.mivorio.dev710560.app826327;

final class Audio357634ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357634 activity;
	final AudioItem item;

	Audio357634ShoutcastListener(Audio357634 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int type) {
		if (type == -3 || type == -1) {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo result) {
		Audio357634.access$3300(activity, item, result);
	}
}
