package net.mivorio.dev710560.app826327;

final class Audio357522ShoutcastListener implements MetadataTask.DialogListener
{
    Audio357522ShoutcastListener(final Audio357522 par1, final AudioItem par2)
    {
		super();
		this.activity = par1;
        this.item = par2;
    }

    @Override
    public final void onError(final String par1, final int par2)
    {
        if (par2 == -3 || par2 == -1)
        {
            this.activity.lastBadHtml = par1;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo par1ShoutcastInfo)
    {
        Audio357522.access$3300(this.activity, this.item, par1ShoutcastInfo);
    }

    private final AudioItem item;
    final Audio357522 activity;
}
