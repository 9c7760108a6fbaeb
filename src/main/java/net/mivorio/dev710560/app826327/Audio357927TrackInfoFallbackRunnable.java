package net.mivorio.dev710560.app826327;

final class Audio357927TrackInfoFallbackRunnable implements Runnable
 {
	 final Audio357927 audio;
	 final AudioItem item;
	 
	 Audio357927TrackInfoFallbackRunnable(Audio357927 audio, AudioItem audioItem)
	 {
		 this.audio = audio;
		 item = audioItem;
	 }

     @Override
     public final void run()
     {
       audio.removeDialog(3);
       Audio357927.access$5400(audio);
       Audio357927.access$5600(audio);
       audio.trackInfoTitle = item.title;
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
       audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       Audio357927.access$5100(audio);
       audio.showingTrackInfo = true;
       audio.showDialog(2);
     }
 }
