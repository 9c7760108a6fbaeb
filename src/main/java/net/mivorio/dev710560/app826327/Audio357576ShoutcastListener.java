package net.mivorio.dev710560.app826327;

final class Audio357576ShoutcastListener implements MetadataTask.DialogListener {

    Audio357576ShoutcastListener(Audio357576 audio357576, AudioItem audioitem) {
        super();
        owner = audio357576;
        item = audioitem;
    }

    public final void onError(String s, int i) {
        if (i == -1 || i == -3)
            owner.lastTrackInfoHtml = s;
    }

    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Audio357576.access$3300(owner, item, shoutcastinfo);
    }

    final Audio357576 owner;
    final AudioItem item;
}
