package net.mivorio.dev710560.app826327;

final class Audio357549ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357549 audio;
    final AudioItem item;

    Audio357549ShoutcastListener(Audio357549 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String path, int index) {
        switch (index) {
            case -3: {
                this.audio.selectedPath = path;
                break;
            }
            case -1: {
                this.audio.selectedPath = path;
                break;
            }
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio357549.access$3300(this.audio, this.item, info);
    }

}
