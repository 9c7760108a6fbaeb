package net.mivorio.dev710560.app826327;

    final class Audio357639ShoutcastListener implements MetadataTask.DialogListener {

        final Audio357639 outer;
        final AudioItem item;

        Audio357639ShoutcastListener(Audio357639 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

        @Override
        public final void onError(String s, int i) {
            // Only result codes -3 and -1 keep the returned text
            if (i == -3 || i == -1) {
                outer.lastBadHtml = s;
            }
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
            Audio357639.access$3300(outer, item, shoutcastinfo);
        }
    }
