package net.mivorio.dev710560.app826327;

final class Audio357552TrackInfoListener
implements TrackInfoCallback
{
    final Audio357552 outer;
    final AudioItem item;
    
    Audio357552TrackInfoListener(Audio357552 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
        
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio357552.access$5400(outer);
        outer.infoTitle = item.title;
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoDescription = "";
        outer.infoUrl = item.uri;
		Audio357552.access$5100(outer);
        outer.infoAvailable = true;
        Audio357552.access$5600(outer);
        outer.showDialog(2);
    }
}
