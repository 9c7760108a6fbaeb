package net.mivorio.dev710560.app826327;

final class Audio357571ShoutcastListener implements
        MetadataTask.DialogListener {
    final Audio357571 owner;
    private final AudioItem audioItem;

    Audio357571ShoutcastListener(Audio357571 activity, AudioItem item) {
        super();
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio357571.access$3300(this.owner, this.audioItem, info);
    }

    @Override
    public final void onError(String result, int type) {
        switch (type) {
            case -3:
                owner.lastBadHtml = result;
                break;
            case -1:
                owner.lastBadHtml = result;
                break;
        }
    }
}
