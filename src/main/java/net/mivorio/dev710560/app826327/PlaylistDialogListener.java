/*
 * Passes a metadata task's callbacks for one audio item on to the Audio357503 instance: error text
 * is stored for only two statuses, and shoutcast info is shown against the stored item.
 */
package net.mivorio.dev710560.app826327;

final class PlaylistDialogListener implements MetadataTask.DialogListener {
    final AudioItem item;
    final Audio357503 audio;

    PlaylistDialogListener(Audio357503 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onError(String results, int status) {
        // only keep the results for these two statuses
        if (status != -3 && status != -1) {
            // For any other status, lastBadHtml keeps whatever value it held before.
            return;
        }
        this.audio.lastBadHtml = results;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo info) {
        this.audio.showShoutcastInfo(this.item, info);
    }
}
