package net.mivorio.dev710560.app826327;

final class Audio357992ShoutcastListener implements MetadataTask.DialogListener {
   final Audio357992 activity;
   final AudioItem item;

   Audio357992ShoutcastListener(Audio357992 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String html, int which) {
      // Only the neutral (-3) and positive (-1) buttons keep the HTML
      if(which == -3 || which == -1) {
         this.activity.lastBadHtml = html;
      }

   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      Audio357992.access$3300(this.activity, this.item, info);
   }
}
