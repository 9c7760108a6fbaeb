package net.mivorio.dev710560.app826327;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a file over HTTP, reporting its progress to a listener that may stop it.
 */
public class HttpDownloader {
    public interface Listener {
        /** How many bytes to read between two progress reports. */
        int getBufferSize();

        /** Told the bytes read so far; returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    /** Whether the server answers with one of the given MIME types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null)
            return false;
        int pos = contentType.indexOf(';');
        if (pos >= 0)
            contentType = contentType.substring(0, pos);
        contentType = contentType.trim();
        for (String mimeType : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(contentType))
                return true;
        }
        return false;
    }

    public static void download(HttpURLConnection conn, File file, Listener listener) throws IOException {
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            listener.setTotalBytes(conn.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int filled;
                do {
                    filled = 0;
                    int read;
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) > 0)
                        filled += read;
                    out.write(buffer, 0, filled);
                    total += filled;
                    if (listener.onProgress(total))
                        break;
                } while (filled == buffer.length);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
