package net.mivorio.dev710560.app826327;

import android.app.Dialog;

final class Audio357536ShoutcastListener implements MetadataTask.DialogListener {

    final Audio357536 activity;
    final AudioItem item;

    Audio357536ShoutcastListener(Audio357536 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio357536.access$3300(activity, item, shoutcastInfo);
    }

    @Override
    public void onError(String lastBadHtml, int result) {
        if (result == Dialog.BUTTON_POSITIVE || result == Dialog.BUTTON_NEUTRAL) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
