/*
 * Fetches a file over HTTP in three steps. openConnection sets timeouts and headers, sends the
 * request and rejects error statuses. hasContentType checks the response before its body is read.
 * downloadToFile then copies the body, owns the connection from that point and disconnects it when
 * done, while ProgressListener passes totals and progress to the caller and can end the transfer.
 */
package com.mivorio.dev628627.app685498;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP steps of a download: open the connection, test its content type, copy its body to a
 * file while reporting progress.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        /** Called as bytes arrive; returning true stops the transfer. */
        boolean onProgress(long transferredBytes);

        /**
         * Called once, before the body is read, with the announced length, and never when the
         * server gives none.
         */
        void addTotalBytes(long bytes);
    }

    /**
     * Connects to url and reads the response status. Returns null for a URL that is not HTTP; an
     * HTTP error status throws an IOException that names it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and waits for the status, so the timeouts apply here.
        // On an error status the connection is closed before the throw, so the caller has nothing
        // to release.
        int status = connection.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = "HTTP " + status + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int end = type.indexOf(';');
        // Only the header is lower-cased, so types must hold lower-case entries: "Audio/MPEG;
        // charset=x" is looked up as "audio/mpeg".
        return types.contains((end >= 0 ? type.substring(0, end) : type).trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the response body to file, reporting progress every 64 KiB and at the end. A transfer
     * that the listener stops, or that fails, leaves no partial file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // The length is -1 when unknown, and addTotalBytes is then skipped.
        int length = connection.getContentLength();
        if (length > 0) {
            listener.addTotalBytes(length);
        }
        InputStream in = connection.getInputStream();
        OutputStream out = null;
        boolean complete = false;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long transferred = 0;
            long reported = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                transferred += read;
                // With an 8192-byte buffer, a report comes after about every eight full reads.
                // reported jumps to the current total rather than stepping by 65536, so missed
                // steps don't pile up.
                if (transferred - reported >= 65536) {
                    reported = transferred;
                    if (listener.onProgress(transferred)) {
                        // The return still runs the finally block, where complete is false, so the
                        // partial file is deleted.
                        return;
                    }
                }
            }
            // The return value of this last report is ignored, because every byte has already
            // arrived.
            listener.onProgress(transferred);
            complete = true;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            // This is also reached when the loop throws, so a failed copy is deleted as well.
            if (!complete) {
                file.delete();
            }
        }
    }
}
