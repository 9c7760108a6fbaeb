package net.mivorio.dev710560.app826327;

final class Audio357953ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357953 audio;
    final AudioItem item;

    Audio357953ShoutcastListener(Audio357953 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        Audio357953.access$3300(audio, item, result);
    }

    @Override
    public final void onError(String reason, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = reason;
        }
    }
}
