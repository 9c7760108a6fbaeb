package net.mivorio.dev710560.app826327;

final class Audio357638ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357638 activity;
    final AudioItem item;

    Audio357638ShoutcastListener(Audio357638 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i) {
        // the text is only kept for the result codes -3 and -1
        if (i != -3 && i != -1) {
            return;
        }
        activity.lastBadHtml = s;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio357638.access$3300(activity, item, shoutcastInfo);
    }
}
