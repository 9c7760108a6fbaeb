package net.mivorio.dev710560.app826327;

import java.lang.reflect.Field;

/**
 * What a playlist says about itself, shared by {@link Playlist} and its
 * {@link Playlist.PlaylistExpander}, which copies it into the playlist it builds.
 */
class PlaylistMetadata {
    // the owner's id (the screen's class name) and its storage key ("AudioN/playlist_...")
    public String id;
    public String name;
    // the asset folder of the playlist's asset tracks
    public String folder;
    public Playlist.PlaylistSource source;
    public Playlist.PlaylistSource dataSource;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public int currentIndex = -1;

    // descriptive fields the playlist managers carry over when they expand a playlist
    public String album, albumArtLocalFile, albumArtRemoteUrl, albumArtShowDefault, annotation, artist,
            artistImageAttribUri, artistImageUri, artwork, artworkUrl, author, autoPlay, baseUri, category,
            continuous, copyright, createdTime, creator, currentPosition, currentTrack, dataOwner, dataTarget,
            dataType, descSource, description, descriptions, descriptionsList, descriptionsSource, encoding,
            entries, extension, extras, fileSource, fileSuffix, files, filesList, filesSource, format, genre,
            image, imageName, imageUri, imageUrl, info, itemCount, largeImageUrl, link, linkUrl, minSampleRate,
            nextId, options, owner, prefix, recordLabelBaseUri, repeat, retryOnNetworkError, rootUrl, shuffle,
            shuffled, smallImageUrl, sourceDir, subtitle, suffix, summary, target, title, titleSource, titleSuffix,
            titles, titlesList, titlesSource, trackOrder, trackTypeSource, trackTypes, trackTypesList, tracks,
            type, typesSource, version, website, year;

    // copies every field above into the other object
    void copyTo(PlaylistMetadata other) {
        try {
            for (Field field : PlaylistMetadata.class.getDeclaredFields()) {
                if (!field.isSynthetic()) {
                    field.set(other, field.get(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
