package net.mivorio.dev710560.app826327;

//*** implement DialogListener interface ***//
final class Audio357596ShoutcastListener implements MetadataTask.DialogListener
{
    final Audio357596 audio;
    final AudioItem item;
    
    Audio357596ShoutcastListener(Audio357596 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
    
    @Override
    public final void onError(String s, int i)
    {
    	if (i == -3 || i == -1) {
            audio.lastBadHtml = s;            
        }
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio357596.access$3300(audio, item, shoutcastinfo);
    }
}
