package net.mivorio.dev710560.app826327;

final class Audio357526ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357526 this_0;
	final AudioItem val$item;

	Audio357526ShoutcastListener(Audio357526 activity, AudioItem item) {
		this.this_0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1)) {
			this.this_0.lastBadHtml = html;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio357526.access$3300(this.this_0, this.val$item, info);
	}
}
