package net.mivorio.dev710560.app826327;

import android.content.DialogInterface;

final class Audio357564ShoutcastListener implements MetadataTask.DialogListener {

	final Audio357564 activity;
	final AudioItem item;
	
	Audio357564ShoutcastListener(Audio357564 audio357564, AudioItem item) {
		activity = audio357564;
		this.item = item;
	}

	@Override
	public final void onError(String html, int which) {
		switch(which) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			activity.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio357564.access$3300(activity, item, info);
	}
}
