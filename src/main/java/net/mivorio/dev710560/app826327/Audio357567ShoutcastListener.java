package net.mivorio.dev710560.app826327;

final class Audio357567ShoutcastListener
    implements MetadataTask.DialogListener
{
    final Audio357567 audio;
    final AudioItem item;

    Audio357567ShoutcastListener(Audio357567 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio357567.access$3300(audio, item, shoutcastinfo);
    }
}
