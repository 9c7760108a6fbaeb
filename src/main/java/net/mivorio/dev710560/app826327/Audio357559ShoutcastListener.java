package net.mivorio.dev710560.app826327;

final class Audio357559ShoutcastListener implements MetadataTask.DialogListener {

    final Audio357559 owner;
    final AudioItem item;

    Audio357559ShoutcastListener(final Audio357559 audio357559, final AudioItem audioitem1) {
        this.owner = audio357559;
        this.item = audioitem1;
    }

    @Override
    public final void onError(final String s, final int i) {
        // Only these result codes carry a response worth keeping
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo si) {
        Audio357559.access$3300(this.owner, this.item, si);
    }
}
