package net.mivorio.dev710560.app826327;

final class Audio357654ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357654 activity; final AudioItem audioItem;
	Audio357654ShoutcastListener(Audio357654 activity, AudioItem audioItem) { this.activity = activity; this.audioItem = audioItem; }
	
	@Override
	public final void onError(String s, int i) {
		switch(i) {
			case -3: case -1:
			activity.lastHtml = s;
			break;
		}
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		Audio357654.access$3300(activity, audioItem, shoutcastinfo);
	}
}
