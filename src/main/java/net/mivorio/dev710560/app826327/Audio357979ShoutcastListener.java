package net.mivorio.dev710560.app826327;

final class Audio357979ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357979 audio;
    final AudioItem item;

    Audio357979ShoutcastListener(Audio357979 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String response, int code) {
        switch (code) {
            case -1:
            case -3:
                this.audio.lastBadHtml = response;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio357979.access$3300(this.audio, this.item, info);
    }
}
