package net.mivorio.dev710560.app826327;

final class Audio357922ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357922 owner;
    final AudioItem item;

    Audio357922ShoutcastListener(final Audio357922 audio, final AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String lastHtml, final int n) {
        if (n == -3 || n == -1) {
            owner.lastHtml = lastHtml;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Audio357922.access$3300(owner, item, shoutcastInfo);
    }
}
