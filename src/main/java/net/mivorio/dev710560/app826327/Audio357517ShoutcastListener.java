package net.mivorio.dev710560.app826327;

/** Listener for the Shoutcast metadata of an item. */
final class Audio357517ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357517 owner;
    final AudioItem item;

    Audio357517ShoutcastListener(Audio357517 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    // Keeps the message only for the codes -3 and -1.
    @Override
    public final void onError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = str;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio357517.access$3300(owner, item, shoutcastInfo);
    }
}
