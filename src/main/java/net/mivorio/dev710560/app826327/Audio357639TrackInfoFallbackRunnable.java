package net.mivorio.dev710560.app826327;

    final class Audio357639TrackInfoFallbackRunnable implements Runnable {

        final Audio357639 outer;
        final AudioItem item;

        Audio357639TrackInfoFallbackRunnable(Audio357639 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audio357639.access$5400(outer);
            Audio357639.access$5600(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio357639.access$5100(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
