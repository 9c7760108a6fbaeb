package net.mivorio.dev710560.app826327;

final class Audio357636ShoutcastListener implements net.mivorio.dev710560.app826327.MetadataTask.DialogListener {
    final Audio357636 audio;
    final AudioItem item;

    Audio357636ShoutcastListener(Audio357636 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String value, int button)
    {
        // Only the neutral (-3) and positive (-1) buttons store the value.
        switch (button) {
            case -3:
            case -1:
                audio.lastBadHtml = value;
                // fall through

            default:
                return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        Audio357636.access$3300(audio, item, info);
    }
}
