package net.mivorio.dev710560.app826327;

final class Audio357552TrackInfoFallbackRunnable
implements Runnable
{
    final Audio357552 outer;
    final AudioItem item;
    
    Audio357552TrackInfoFallbackRunnable(Audio357552 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
        
    }
    
    public final void run() {
        outer.removeDialog(3);
        Audio357552.access$5400(outer);
		Audio357552.access$5600(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoDescription = "";
        outer.infoUrl = item.uri;
		Audio357552.access$5100(outer);
        outer.infoAvailable = true;
        outer.showDialog(2);
    }
}
