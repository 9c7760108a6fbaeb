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
	public final void onError(String html, int code)
	{
		// only the -3 and -1 results record the URL
		if (code != -3 && code != -1)
		{
			return;
		}
		activity.lastHtml = html;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		Audio357651.access$3300(activity, item, info);
	}
}
