package net.mivorio.dev710560.app826327;

final class Audio357522ShoutcastListener implements MetadataTask.DialogListener
{
    Audio357522ShoutcastListener(final Audio357522 activity, final AudioItem item)
    {
		super();
		this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int code)
    {
        if (code == -3 || code == -1)
        {
            this.activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info)
    {
        Audio357522.access$3300(this.activity, this.item, info);
    }

    private final AudioItem item;
    final Audio357522 activity;
}
