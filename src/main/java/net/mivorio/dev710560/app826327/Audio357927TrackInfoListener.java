package net.mivorio.dev710560.app826327;

final class Audio357927TrackInfoListener implements TrackInfoCallback
 {
	 final Audio357927 audio;
	 final AudioItem item;
	 
	 Audio357927TrackInfoListener(Audio357927 audio, AudioItem audioItem)
	 {
		 this.audio = audio;
		 item = audioItem;
	 }

     @Override
     public final void onTrackInfo(TrackInfo info)
     {
       audio.removeDialog(3);
       Audio357927.access$5400(audio);
       audio.trackInfoTitle = item.title;
       if ((info != null))
  	   {
    	   audio.trackInfoArtist = info.artist;
  		   audio.trackInfoAlbum = info.album;
  		   audio.trackInfoYear = info.year;
     }
     else
     {
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
     }

     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.description;
     Audio357927.access$5100(audio);
     audio.showingTrackInfo = true;
     Audio357927.access$5600(audio);
     audio.showDialog(2);
   }
 }
