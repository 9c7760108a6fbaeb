package net.mivorio.dev710560.app826327;

final class Audio357989TrackInfoFallbackRunnable implements Runnable {
	final Audio357989 owner;
	final AudioItem item;
	Audio357989TrackInfoFallbackRunnable(Audio357989 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio357989.access$5400(owner);
		Audio357989.access$5600(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio357989.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
