package net.mivorio.dev710560.app826327;

/**
 * The tags of an audio file. A tag the file does not hold is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
