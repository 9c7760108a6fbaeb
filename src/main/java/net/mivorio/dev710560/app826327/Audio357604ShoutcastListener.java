package net.mivorio.dev710560.app826327;

final class Audio357604ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357604 outer;
	final AudioItem item;

	Audio357604ShoutcastListener(Audio357604 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String reply, int status) {
		if(status != -3 && status != -1) {
			return;
		}
		outer.lastBadHtml = reply;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo metadata) {
		Audio357604.access$3300(outer, item, metadata);
	}

}
