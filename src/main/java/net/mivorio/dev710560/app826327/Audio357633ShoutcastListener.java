package net.mivorio.dev710560.app826327;

final class Audio357633ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357633 audio;
    final AudioItem item;

    Audio357633ShoutcastListener(Audio357633 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int status) {
        if (status == -3 || status == -1) {
            audio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio357633.access$3300(audio, item, info);
    }
}
