package net.mivorio.dev710560.app826327;

    final class Audio357639TrackInfoListener implements TrackInfoCallback {

        final Audio357639 outer;
        final AudioItem item;

        Audio357639TrackInfoListener(Audio357639 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(3);
            Audio357639.access$5400(outer);
            outer.trackInfoTitle = item.title;
            if (trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio357639.access$5100(outer);
            outer.showingTrackInfo = true;
            Audio357639.access$5600(outer);
            outer.showDialog(2);
        }
    }
