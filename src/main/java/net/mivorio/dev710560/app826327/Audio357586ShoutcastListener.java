package net.mivorio.dev710560.app826327;

final class Audio357586ShoutcastListener implements MetadataTask.DialogListener {
    
	final AudioItem item;
	final Audio357586 activity;

	Audio357586ShoutcastListener(Audio357586 audio357586, AudioItem audioitem)
    {
        activity = audio357586;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int returnCode)
    {
        if(returnCode == -3 || returnCode == -1)
            activity.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio357586.access$3300(activity, item, shoutcastinfo);
    }
}
