package net.mivorio.dev710560.app826327;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fetches the track info of an item in the background and hands it to its listener on the UI thread.
 * <p>
 * Given a {@link DialogListener}, it reads the SHOUTcast status page (/7.html) of the server a live
 * stream's URL points at into a {@link ShoutcastInfo}. Given a {@link TrackInfoCallback}, it reads the
 * tags of an asset (an AssetFileDescriptor) or of a remote file (its URL) into a {@link TrackInfo}.
 * A cancelled task delivers nothing.
 */
public class MetadataTask extends AsyncTask<Object, Void, Object> {

    /**
     * Receives the status of a live stream's server.
     */
    public interface DialogListener {
        /**
         * The status page could not be read: {@code code} is -1 for a page that is not a status page,
         * -2 for a server that could not be read and -3 for a malformed URL. Called before
         * {@link #onShoutcastInfo} gets {@link ShoutcastInfo#empty()}.
         *
         * @param url the stream URL the task was given
         */
        void onError(String url, int code);

        /** @param info the status, or {@link ShoutcastInfo#empty()} when there is none */
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final DialogListener dialogListener;
    private final TrackInfoCallback trackInfoCallback;
    private String url;
    private int errorCode;

    public MetadataTask(DialogListener listener) {
        dialogListener = listener;
        trackInfoCallback = null;
    }

    public MetadataTask(TrackInfoCallback callback) {
        dialogListener = null;
        trackInfoCallback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (dialogListener != null) {
            return readShoutcastInfo((String) params[0]);
        }
        return readTrackInfo(params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (dialogListener != null) {
            if (errorCode != 0) {
                dialogListener.onError(url, errorCode);
            }
            dialogListener.onShoutcastInfo((ShoutcastInfo) result);
        } else {
            trackInfoCallback.onTrackInfo((TrackInfo) result);
        }
    }

    private ShoutcastInfo readShoutcastInfo(String streamUrl) {
        url = streamUrl;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            URLConnection connection = page.openConnection();
            // a SHOUTcast server sends its status page, rather than the stream, only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            try {
                return parseStatusPage(readAll(in));
            } finally {
                in.close();
            }
        } catch (NumberFormatException e) {
            errorCode = -1;
        } catch (MalformedURLException e) {
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -2;
        }
        return ShoutcastInfo.empty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * The body of the page is "current,status,peak,max,unique,bitrate,song title".
     */
    private static ShoutcastInfo parseStatusPage(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String body = start >= 0 && end > start ? page.substring(start + "<body>".length(), end) : page;
        String[] values = body.split(",", 7);
        if (values.length < 7) {
            throw new NumberFormatException(body);
        }
        return new ShoutcastInfo(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]),
                Integer.parseInt(values[5]), values[6]);
    }

    /**
     * @return the tags of the asset or remote file, or null when it cannot be read
     */
    private static TrackInfo readTrackInfo(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
                try {
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
