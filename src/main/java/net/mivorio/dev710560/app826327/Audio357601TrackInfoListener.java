package net.mivorio.dev710560.app826327;

/** Shows the track info dialog once the tag lookup has finished. */
final class Audio357601TrackInfoListener implements TrackInfoCallback {

	final Audio357601 outer;
	
    final AudioItem item;

    Audio357601TrackInfoListener(final Audio357601 outer, final AudioItem item) {
    	super();
		this.outer = outer;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio357601.access$5400(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio357601.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio357601.access$5600(outer);
        outer.showDialog(2);
    }
}
