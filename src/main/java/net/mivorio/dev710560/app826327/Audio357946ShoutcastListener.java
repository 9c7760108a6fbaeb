package net.mivorio.dev710560.app826327;

final class Audio357946ShoutcastListener
	implements MetadataTask.DialogListener
{
	final Audio357946 owner;
	final AudioItem item;

	Audio357946ShoutcastListener(Audio357946 audio357946, AudioItem audioitem)
	{
		owner = audio357946;
		item = audioitem;
	}

	@Override
	public final void onError(String text, int button)
	{
		switch(button)
		{
		case -3:
		case -1:
			owner.dialogText = text;
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo lookupresult)
	{
		Audio357946.access$3300(owner, item, lookupresult);
	}
}
