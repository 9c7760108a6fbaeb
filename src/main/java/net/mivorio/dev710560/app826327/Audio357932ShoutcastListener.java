package net.mivorio.dev710560.app826327;

final class Audio357932ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357932 activity;

    Audio357932ShoutcastListener(Audio357932 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String s, int error) {
        if (error == -3 || error == -1)
            this.activity.lastError = s;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio357932.access$3300(this.activity, item, shoutcastInfo);
    }

    final AudioItem item;
}
