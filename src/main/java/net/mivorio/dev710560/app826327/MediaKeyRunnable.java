package net.mivorio.dev710560.app826327;

final class MediaKeyRunnable implements Runnable {
    final AudioService service;
    final String key;

    MediaKeyRunnable(AudioService service, String str) {
        this.service = service;
        this.key = str;
    }

    @Override
    public final void run() {
        this.service.handleKey(this.key);
    }
}
