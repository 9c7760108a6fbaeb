package net.mivorio.dev710560.app826327;

final class Audio357581ShoutcastListener implements MetadataTask.DialogListener {
    final Audio357581 activity;
    final AudioItem item;    
    
    Audio357581ShoutcastListener(Audio357581 audio357581, AudioItem item)  
    {
       activity = audio357581;
       this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
       switch(i)
       {
       default:
           break;

       case -3: 
       case -1: 
           activity.lastTrackInfoHtml = s;
           break;
       }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Audio357581.access$3300(activity, item, shoutcastinfo);
    }
}
