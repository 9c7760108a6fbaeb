package net.mivorio.dev710560.app826327;

import net.mivorio.dev710560.app826327.MetadataTask.DialogListener;

final class Audio357507ShoutcastListener implements DialogListener
{

	Audio357507ShoutcastListener(Audio357507 activity, AudioItem audioitem)
	{
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i != -3 && i != -1)
			return;
		owner.lastBadHtml = s;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		Audio357507.access$3300(owner, item, shoutcastinfo);
	}

	final Audio357507 owner;
	final AudioItem item;
}
