package net.mivorio.dev710560.app826327;

final class Audio357645ShoutcastListener implements MetadataTask.DialogListener {
  final Audio357645 activity;
  final AudioItem item;

  Audio357645ShoutcastListener(Audio357645 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(final ShoutcastInfo result) {
    Audio357645.access$3300(activity, item, result);
  }
  
  @Override
  public final void onError(final String url, final int status) {
    switch(status) {
      case -1:
      case -3:
        activity.lastFailedUrl = url;
        break;
      default:
        break;
    }
  }
}
