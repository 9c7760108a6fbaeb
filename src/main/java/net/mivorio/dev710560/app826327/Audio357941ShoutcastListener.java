package net.mivorio.dev710560.app826327;

final class Audio357941ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357941 owner;
    final AudioItem item;

    Audio357941ShoutcastListener(Audio357941 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        Audio357941.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String m, int result) {
        if (result == -1 || result == -3) {
            owner.lastBadHtml = m;
        }
    }
}
