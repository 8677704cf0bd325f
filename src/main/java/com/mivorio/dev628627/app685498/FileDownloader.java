/*
 * Downloads one URI per queued intent to a file path and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED intents, each keyed by the source URI. onHandleIntent reads the
 * request extras, calls download, and then picks the final broadcast from the shared cancelled
 * flag. download resolves the target file and holds a Wi-Fi lock while DownloadUtils streams the
 * connection, reporting progress through a ProgressBroadcaster. onStartCommand and onDestroy run
 * on the main thread and cancel by setting flags on both the service and the current broadcaster,
 * whose onProgress then returns true to DownloadUtils.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Progress listener for a single download, created anew in each download call.
     */
    private final class ProgressBroadcaster implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Set by onStartCommand or onDestroy. Once it is true, progress broadcasts stop and every
         * onProgress call returns true.
         */
        boolean cancelled;

        ProgressBroadcaster(String fromUri) {
            this.fromUri = fromUri;
        }

        // Broadcasts the progress unless cancelled; the return value tells the download to stop.
        @Override
        public final boolean onProgress(long transferredBytes) {
            if (!this.cancelled) {
                FileDownloader fileDownloader = FileDownloader.this;
                String uri = this.fromUri;
                // The sum of all addTotalBytes calls so far. It stays 0 if none has been made.
                long total = this.totalBytes;
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev628627.app685498.extra.PROGRESS_BYTES", transferredBytes);
                intent.putExtra("com.mivorio.dev628627.app685498.extra.TOTAL_BYTES", total);
                fileDownloader.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final void addTotalBytes(long bytes) {
            // Adds rather than assigns, so several reports accumulate. For example, 100 then 50
            // give a total of 150.
            this.totalBytes += bytes;
        }
    }
    /**
     * Both fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Replaced at the start of each download so cancel handlers can reach the active listener.
     */
    ProgressBroadcaster broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or an existing file that is kept because overwrite is
     * false. Returns null for null inputs or after an IOException, which is also reported as
     * ERROR. Any other throwable propagates after the Wi-Fi lock is released.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target is completed with a name guessed from the URI. For example, a
        // directory /sdcard/Music and a URI ending in song.mp3 give /sdcard/Music/song.mp3.
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessFileName);
        }
        // The file is returned with no network access and no DOWNLOADING broadcast, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        // Lock mode 1 is WifiManager.WIFI_MODE_FULL.
        WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService("wifi"))
                .createWifiLock(1, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, one release frees the lock no matter how often it
                // was acquired. If acquiring it fails, the error is logged and the download goes
                // on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Uses the resolved absolute path so DOWNLOADING reports the real file, not the
            // directory that was passed in.
            toPath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev628627.app685498.extra.TO_PATH", toPath);
            sendBroadcast(intent);
            this.broadcaster = new ProgressBroadcaster(fromUri);
            ProgressBroadcaster progressBroadcaster = this.broadcaster;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Rejects the response before anything is written. FileNotFoundException is an
                // IOException, so it takes the ERROR path below.
                if (unacceptableMimeTypes != null && DownloadUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.downloadToFile(connection, file, progressBroadcaster);
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage());
            if (wifiLock == null || !wifiLock.isHeld()) {
                return null;
            }
            wifiLock.release();
            return null;
        } catch (Throwable th) {
            // Other throwables also free the lock before they are rethrown unchanged.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            throw th;
        }
    }

    /**
     * Carries only FROM_URI and no path.
     */
    private void sendCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromUri);
        intent.addCategory("android.intent.category.DEFAULT");
        sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628627.app685498.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation so a transfer still running stops at its next progress callback and
        // onHandleIntent reports CANCELLED.
        this.cancelled = true;
        if (this.broadcaster != null) {
            this.broadcaster.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. The URI is kept in a field so
        // onStartCommand can match cancel requests against it. OVERWRITE defaults to true.
        this.fromUri = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628627.app685498.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            sendError(this.fromUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File downloadedFile = download(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancellation takes priority: CANCELLED is sent even if download returned a file. A null
        // result without cancellation already had its ERROR broadcast inside download.
        if (this.cancelled) {
            sendCancelled(this.fromUri);
        } else if (downloadedFile != null) {
            // AUTOPLAY is passed through from the request unchanged and defaults to false.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", false);
            String uri = this.fromUri;
            String absolutePath = downloadedFile.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            intent2.putExtra("com.mivorio.dev628627.app685498.extra.FROM_URI", uri);
            intent2.putExtra("com.mivorio.dev628627.app685498.extra.TO_PATH", absolutePath);
            intent2.putExtra("com.mivorio.dev628627.app685498.extra.AUTOPLAY", autoplay);
            sendBroadcast(intent2);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A CANCEL without FROM_URI stops whatever is running. One with a URI acts only when
            // it equals the current fromUri, and an empty string never matches. If the current URI
            // is a and the cancel names b, nothing stops.
            if (action != null && action.equals("com.mivorio.dev628627.app685498.FileDownloader.action.CANCEL")) {
                action = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FROM_URI");
                if (action == null || (action.length() > 0 && action.equals(this.fromUri))) {
                    this.cancelled = true;
                    if (this.broadcaster != null) {
                        this.broadcaster.cancelled = true;
                    }
                    // The CANCELLED broadcast is sent from here, and stopSelf then triggers
                    // onDestroy, which sets the same flags.
                    sendCancelled(this.fromUri);
                    stopSelf();
                }
                // A cancel request is not a download: it is not queued for the worker.
                return START_NOT_STICKY;
            }
        }
        // Any other intent joins the IntentService queue and reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
