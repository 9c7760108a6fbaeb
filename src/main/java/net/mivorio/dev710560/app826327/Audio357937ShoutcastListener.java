package net.mivorio.dev710560.app826327;

final class Audio357937ShoutcastListener implements MetadataTask.DialogListener {
  final Audio357937 activity;
  final AudioItem item;
  
  Audio357937ShoutcastListener(Audio357937 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code) {
    if (code != -3 && code != -1) {
      return;
    }
    activity.lastHtml = message;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) { Audio357937.access$3300(activity, item, info); }
}
