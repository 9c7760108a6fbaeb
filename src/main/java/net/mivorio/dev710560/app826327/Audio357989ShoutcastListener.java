package net.mivorio.dev710560.app826327;

final class Audio357989ShoutcastListener implements MetadataTask.DialogListener {
	final Audio357989 owner;
	final AudioItem item;
	Audio357989ShoutcastListener(Audio357989 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onError(String errorMessage, int errorCode) {
   		// only these error codes keep their message
   		switch (errorCode) {
   		case -3:
   		case -1:
   			owner.errorText = errorMessage;
   			break;
   		}
    }
	@Override
	public final void onShoutcastInfo(ShoutcastInfo track) {
		Audio357989.access$3300(owner, item, track);
	}
}
