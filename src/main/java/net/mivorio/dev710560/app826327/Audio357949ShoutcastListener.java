package net.mivorio.dev710560.app826327;

/** Receives stream metadata results for an audio item */
final class Audio357949ShoutcastListener implements MetadataTask.DialogListener {
  final Audio357949 owner;
  final AudioItem item;

  Audio357949ShoutcastListener(Audio357949 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int streamType) {
    switch (streamType) {
      case -1:
      case -3:
        owner.lastBadUrl = url;
        break;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo metadata) {
    Audio357949.access$3300(owner, item, metadata);
  }
}
