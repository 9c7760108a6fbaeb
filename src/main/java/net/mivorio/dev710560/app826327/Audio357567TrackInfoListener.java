package net.mivorio.dev710560.app826327;

final class Audio357567TrackInfoListener
    implements TrackInfoCallback
{
    final Audio357567 audio;
    final AudioItem item;

    Audio357567TrackInfoListener(Audio357567 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio357567.access$5400(audio);
        audio.trackTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio357567.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio357567.access$5600(audio);
        audio.showDialog(2);
    }
}
