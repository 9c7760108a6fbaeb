package net.mivorio.dev710560.app826327;

final class Audio357526ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357526 activity;
	final AudioItem item;

	Audio357526ShoutcastListener(Audio357526 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1)) {
			this.activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio357526.access$3300(this.activity, this.item, info);
	}
}
