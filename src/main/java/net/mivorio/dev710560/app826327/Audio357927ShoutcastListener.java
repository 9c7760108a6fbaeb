package net.mivorio.dev710560.app826327;

final class Audio357927ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357927 audio;
	final AudioItem item;
	
	Audio357927ShoutcastListener(Audio357927 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	 }

	@Override
	public final void onError(String folder, int result) {
	   if (result == -3 || result == -1) {
		   audio.lastBadHtml = folder;
	   }
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		 Audio357927.access$3300(audio, item, info);
	}
}
