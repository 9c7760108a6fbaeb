package net.mivorio.dev710560.app826327;

final class Audio357559TrackInfoFallbackRunnable implements Runnable {

    final Audio357559 owner;
    final AudioItem item;

    Audio357559TrackInfoFallbackRunnable(final Audio357559 audio357559, final AudioItem audioitem1) {
        owner = audio357559;
        item = audioitem1;
    }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Audio357559.access$5400(owner);
            Audio357559.access$5600(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Audio357559.access$5100(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
