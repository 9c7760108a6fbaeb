package net.mivorio.dev710560.app826327;

final class Audio357985ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357985 outer;
    final AudioItem item;

    Audio357985ShoutcastListener(Audio357985 audio357985, AudioItem item) {
        outer = audio357985;
        this.item = item;
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        Audio357985.access$3300(outer, item, result);
    }
}
