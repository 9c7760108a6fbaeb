package net.mivorio.dev710560.app826327;

final class Audio357596TrackInfoListener implements TrackInfoCallback
{
    final Audio357596 audio;
    final AudioItem item;
    
    Audio357596TrackInfoListener(Audio357596 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        Audio357596.access$5400(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio357596.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio357596.access$5600(this.audio);
        this.audio.showDialog(2);
    }
}
