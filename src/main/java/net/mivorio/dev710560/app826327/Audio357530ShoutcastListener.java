package net.mivorio.dev710560.app826327;

final class Audio357530ShoutcastListener implements MetadataTask.DialogListener {

    final Audio357530 outer;
    final AudioItem item;

    Audio357530ShoutcastListener(Audio357530 audio357530, AudioItem item) {
        this.outer = audio357530;
        this.item = item;
    }

    @Override
    public final void onError(String Data, int Code) {
        // These result codes carry the response text, keep it
        switch (Code) {
            case -3:
            case -1:
                outer.lastBadHtml = Data;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio357530.access$3300(outer, item, shoutcastInfo);
    }
}
