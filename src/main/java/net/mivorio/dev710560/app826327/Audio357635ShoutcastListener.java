package net.mivorio.dev710560.app826327;

final class Audio357635ShoutcastListener implements MetadataTask.DialogListener {
final Audio357635 audio;
final AudioItem item;

 Audio357635ShoutcastListener(Audio357635 audio, AudioItem  item) {
this.audio = audio;
this.item = item;
 }

@Override
 public final void onShoutcastInfo(ShoutcastInfo result) {
    	Audio357635.access$3300(audio, item, result);
    }
@Override
		 public final void onError(String url, int errors) {
    	switch (errors) {
    	case -3:
        case -1:
                // Remember the url that failed
        		audio.lastBadUrl = url;
    		return;
    	}
    }
}
