package net.mivorio.dev710560.app826327;

/** Receives the results of a shoutcast lookup for a track. */
final class Audio357601ShoutcastListener implements MetadataTask.DialogListener {

	final Audio357601 outer;
	
    final AudioItem item;

    Audio357601ShoutcastListener(final Audio357601 outer, final AudioItem item) {
    	super();
		this.outer = outer;
		this.item = item;
    }

    /** Remembers the URL when the lookup ends with status -3 or -1. */
    @Override
    public final void onError(final String url, final int responseCode) {
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        outer.lastFailedUrl = url;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Audio357601.access$3300(outer, item, shoutcastInfo);
    }
}
