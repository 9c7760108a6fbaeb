package net.mivorio.dev710560.app826327;

final class Audio357552ShoutcastListener
implements MetadataTask.DialogListener
{
    final Audio357552 outer;
    final AudioItem item;
    
    Audio357552ShoutcastListener(Audio357552 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
        
    }

    @Override
	public final void onError(String str, int n) {

        if ((n != -3) && (n != -1)) {
            return;
        }
        outer.dialogText = str;
    }

    @Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio357552.access$3300(outer, item, info);
    }
}
