package net.mivorio.dev710560.app826327;

final class Audio357968ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357968 audio;
	final AudioItem item;

	Audio357968ShoutcastListener(Audio357968 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio357968.access$3300(audio, this.item, info);
	}
}
