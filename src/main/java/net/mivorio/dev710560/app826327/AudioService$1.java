package net.mivorio.dev710560.app826327;

final class AudioService$1 implements Runnable {
    final AudioService val$service;
    final String val$key;

    AudioService$1(AudioService service, String str) {
        this.val$service = service;
        this.val$key = str;
    }

    @Override
    public final void run() {
        this.val$service.handleKey(this.val$key);
    }
}
