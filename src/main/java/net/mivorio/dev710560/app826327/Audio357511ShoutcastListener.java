package net.mivorio.dev710560.app826327;

final class Audio357511ShoutcastListener implements MetadataTask.DialogListener {

    final Audio357511 owner;
    final AudioItem audioItem;

    Audio357511ShoutcastListener(Audio357511 audiolist, AudioItem audioitem) {
        owner = audiolist;
        audioItem = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        } else {
            owner.lastBadHtml = s;
            return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Audio357511.access$3300(owner, audioItem, shoutcastinfo);
    }

}
