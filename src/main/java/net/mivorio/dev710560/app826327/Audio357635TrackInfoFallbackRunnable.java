package net.mivorio.dev710560.app826327;

final class Audio357635TrackInfoFallbackRunnable implements Runnable {
        final Audio357635 audio;
        final AudioItem item;

        Audio357635TrackInfoFallbackRunnable(Audio357635 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio357635.access$5400(audio);
            Audio357635.access$5600(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio357635.access$5100(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
