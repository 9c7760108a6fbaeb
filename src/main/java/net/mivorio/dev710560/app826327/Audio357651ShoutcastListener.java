package net.mivorio.dev710560.app826327;

final class Audio357651ShoutcastListener
	implements MetadataTask.DialogListener
{
	private final Audio357651 activity;
	private final AudioItem item;

	Audio357651ShoutcastListener(Audio357651 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// only the -3 and -1 results record the URL
		if (paramInt != -3 && paramInt != -1)
		{
			return;
		}
		activity.lastHtml = paramString;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
	{
		Audio357651.access$3300(activity, item, paramShoutcastInfo);
	}
}
