package com.mivorio.dev594165.app804810;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This service downloads the specified file and saves it at the given path
 */
public class FileDownloader extends IntentService {
    /**
     * Whether the running download was cancelled: set on the main thread by onStartCommand and
     * onDestroy, and cleared for each new download on the worker thread running onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The download intents that wait for their turn, so that a cancel can take one off the queue
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private volatile String downloadUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    /**
     * Constructor
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This private method performs the actual download and saves
     * the downloaded file to the specified path
     * @param fromUri The url to download from
     * @param toPath The path to save to. Can be a file or directory path
     * @param acceptHeader The accept header to use for the download
     * @param unacceptableMimeTypes Mime types that are not accepted for the download
     * @param overwrite True to overwrite an existing file, false to skip
     * @param intent The original intent received by the service
     * @return The downloaded file, or null if unsuccessful
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File to;
            to = new File(toPath);
            if (to.isDirectory()) {
                // Guess the filename from the download url
                String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, guessedFilename);
            }

            // Check if the file already exists
            if (!overwrite && to.exists())
                return to;

            // Get the wifi lock
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            // The finally block releases the lock on every exit, including the error return.
            try {
                // Acquire the wifi lock
                if (wifiLock != null) {
                    // Initialize the wifi lock
                    wifiLock.setReferenceCounted(false);
                    try {
                        // Aquire the wifi lock
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Log it and continue without the lock
                        e.printStackTrace();
                    }
                }

                // Broadcast that we're downloading this file
                String toPathString = to.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                // Receivers match on this action string and category; renaming either stops
                // delivery.
                broadcastIntent.setAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Original extras go in first, so the FROM_URI and TO_PATH put afterwards replace
                // any same-named keys from the start intent.
                if (intent != null) {
                    Bundle origExtras = intent.getExtras();
                    broadcastIntent.putExtras(origExtras);
                }

                broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.TO_PATH", toPathString);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Initialize our progress listener to send appropriate intents
                progressListener = new ProgressListener(fromUri, new Intent(intent));

                // Download the file
                DownloadUtils.download(fromUri, to, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                // Exception. Broadcast it.
                e.printStackTrace();
                // The caller then broadcasts CANCELLED if a cancel arrived, and nothing else
                // otherwise.
                broadcastError(fromUri, e.getMessage(), intent);
                return null;
            } finally {
                // Release the wifi lock
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }

            // This can also be reached after a cancel; onHandleIntent checks the cancelled flag
            // before treating the result as success.
            return to;
        }

        // No download occurred
        return null;
    }

    private void broadcastCancelled(String uri, Intent intent) {
        // Broadcast that the download was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle origExtras = intent.getExtras();
            broadcastIntent.putExtras(origExtras);
        }

        broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String error, Intent intent) {
        // Broadcast that we've encountered an exception
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle origExtras = intent.getExtras();
            broadcastIntent.putExtras(origExtras);
        }

        broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Store our cancelled state
        cancelled = true;

        // Cancel the progress listener, if there is one
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    /**
     * Handles the intent. Takes uri and path from the intent extras.
     * @param intent The intent used to start the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it reaches this queue too, but is no download
        if ("com.mivorio.dev594165.app804810.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // A new download is not cancelled yet
        cancelled = false;

        // Get the download uri from the intent
        downloadUri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI");

        // Get the timestamp from the intent
        timestamp = intent.getLongExtra("com.mivorio.dev594165.app804810.extra.TIMESTAMP", 0);

        // A download that a cancel took off the queue was reported cancelled then
        if (!queued.remove(intent))
            return;

        // Get the path from the intent
        String path = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.TO_PATH");

        // Get the accept header parameter from the intent
        String acceptHeader = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.ACCEPT_HEADER");

        // Get the unacceptable mime types parameter from the intent
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev594165.app804810.extra.UNACCEPTABLE_MIME_TYPES");

        // Get the overwrite parameter from the intent
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev594165.app804810.extra.OVERWRITE", true);

        // The error broadcast may carry a null URI here.
        if (downloadUri == null || path == null) {
            // Error: Invalid parameters
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file
        File downloaded = downloadFile(downloadUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success case, so a cancelled run broadcasts CANCELLED rather than
        // DOWNLOADED even when a file was returned.
        if (cancelled) {
            // Broadcast cancelled
            broadcastCancelled(downloadUri, intent);
            return;
        }

        if (downloaded != null) {
            // Download succeeded
            // Broadcast that the file has been downloaded
            String uri = downloadUri;
            String pathString = downloaded.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                Bundle origExtras = intent.getExtras();
                broadcastIntent.putExtras(origExtras);
            }

            broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.TO_PATH", pathString);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Get the action from the intent
            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev594165.app804810.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev594165.app804810.extra.TIMESTAMP", 0);

                // A waiting download of that URI leaves the queue and ends here, with one reply
                if (uri != null) {
                    synchronized (queued) {
                        for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
                            Intent download = it.next();
                            if (uri.equals(download.getStringExtra("com.mivorio.dev594165.app804810.extra.FROM_URI"))) {
                                it.remove();
                                broadcastCancelled(uri, download);
                            }
                        }
                    }
                }

                boolean shouldCancel = true;

                // A cancel built before the current download started is ignored, e.g. current
                // 2000, cancel 1500. A value of 0 on either side disables this check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // This intent was formed before the current download started
                    shouldCancel = false;
                }

                // A null URI cancels whatever is running, regardless of timestamp. An empty URI
                // never matches, and any other URI must equal the current download's URI. The
                // download stops at its next progress step, and onHandleIntent reports it; the
                // queue behind it goes on.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) && shouldCancel)) {
                    // Cancel the running download
                    cancelled = true;

                    // Cancel the progress listener, if there is one
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
            } else {
                queued.add(intent);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This private class handles a download progress broadcasts
     */
    private final class ProgressListener implements DownloadUtils.ProgressCallback {
        private String url;
        private long totalBytes;
        private Intent intent;
        boolean cancelled;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Store the total bytes
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but with a minimum of 2 MB
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * This method will be called as the file is being downloaded
         * @param currentBytes The number of bytes downloaded so far
         * @return Whether or not the download should be cancelled
         */
        @Override
        public final boolean onProgress(long currentBytes) {
            // After a cancel, progress broadcasts stop and true is returned to end the download.
            if (!cancelled)
                broadcastProgress(this.url, currentBytes, this.totalBytes, this.intent);

            // Return whether it was cancelled, also before this listener was made, so the download
            // can be aborted if necessary
            return this.cancelled || FileDownloader.this.cancelled;
        }

        private void broadcastProgress(String uri, long currentBytes, long totalBytes, Intent intent) {
            // Broadcast the download progress
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev594165.app804810.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                Bundle origExtras = intent.getExtras();
                broadcastIntent.putExtras(origExtras);
            }

            broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.PROGRESS_BYTES", currentBytes);
            broadcastIntent.putExtra("com.mivorio.dev594165.app804810.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
