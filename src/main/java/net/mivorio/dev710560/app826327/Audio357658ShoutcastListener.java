package net.mivorio.dev710560.app826327;

final class Audio357658ShoutcastListener implements MetadataTask.DialogListener
{
	Audio357658ShoutcastListener(Audio357658 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result)
	{
		switch (result)
		{
			case -3:
			case -1:
				// Keep the page html of these results on the activity
				audio.lastHtml = html;
				break;
			case 0:
			default:
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		Audio357658.access$3300(audio, item, shoutcastInfo);
	}

	private final AudioItem item;
	private final Audio357658 audio;
}
