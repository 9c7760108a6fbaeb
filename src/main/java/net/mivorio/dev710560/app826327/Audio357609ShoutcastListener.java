package net.mivorio.dev710560.app826327;

final class Audio357609ShoutcastListener implements MetadataTask.DialogListener {
   final Audio357609 activity;
   final AudioItem item;

   Audio357609ShoutcastListener(Audio357609 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String name, int result) {
      switch(result) {
      case -3:
      case -1:
         activity.lastHtml = name;
      default:
      }
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      Audio357609.access$3300(activity, item, info);
   }
}
