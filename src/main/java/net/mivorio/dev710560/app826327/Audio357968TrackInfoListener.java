package net.mivorio.dev710560.app826327;

final class Audio357968TrackInfoListener implements TrackInfoCallback {
	final Audio357968 audio;
	final AudioItem item;

	Audio357968TrackInfoListener(Audio357968 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio357968.access$5400(audio);
		audio.trackInfoTitle = this.item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio357968.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio357968.access$5600(audio);
		audio.showDialog(2);
	}
}
