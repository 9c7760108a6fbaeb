package net.mivorio.dev710560.app826327;

final class Audio357968TrackInfoFallbackRunnable implements Runnable {
	final Audio357968 audio;
	final AudioItem item;

	Audio357968TrackInfoFallbackRunnable(Audio357968 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio357968.access$5400(audio);
		Audio357968.access$5600(audio);
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio357968.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
