package net.mivorio.dev710560.app826327;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
