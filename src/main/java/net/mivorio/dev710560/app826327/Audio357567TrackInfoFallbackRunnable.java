package net.mivorio.dev710560.app826327;

final class Audio357567TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio357567 audio;
    final AudioItem item;

    Audio357567TrackInfoFallbackRunnable(Audio357567 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio357567.access$5400(audio);
        Audio357567.access$5600(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio357567.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
