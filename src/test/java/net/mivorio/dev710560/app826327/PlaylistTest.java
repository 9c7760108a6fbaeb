package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {
    private final Playlist playlist = new Playlist.PlaylistExpander("id", "Audio357645/playlist")
            .expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                    new String[]{"", "", ""}, new String[]{"asset", "file", "stream"})
            .build();

    @Test
    public void nextAndPreviousWrapAroundThePlayOrder() {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledOrderStartsWithTheCurrentTrackAndPlaysEachOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(Set.of(0, 1, 2), played);
        assertEquals(1, playlist.getCurrentIndex());
    }
}
