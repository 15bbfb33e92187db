/*
 * Downloads a file from a URI to a path in a background IntentService and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each download request is
 * handled in turn by onHandleIntent, which resolves the target file, holds a Wi-Fi lock and hands
 * the transfer to CacheSyncTask.sync with a DownloadProgressListener. A CANCEL request is acted on
 * at once in onStartCommand, which sets the shared volatile cancel flags that the worker and the
 * listener read. Every broadcast carries the extras of the request that caused it, so receivers
 * can match replies to requests.
 */
package com.allarel.tahsin.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every broadcast
        // goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Flagging the listener as well stops any further progress broadcasts once the service is
        // being torn down.
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel requests are handled here, on the calling thread, instead of waiting in the
            // queue behind the running download. This lets them take effect while onHandleIntent
            // is still busy.
            if (action != null && action.equals("com.allarel.tahsin.audio.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.allarel.tahsin.audio.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.allarel.tahsin.audio.extra.TIMESTAMP", 0);
                // A zero on either side skips the time check; otherwise the cancel must be no
                // older than the current download. Example: a download stamped 500 is cancelled by
                // a request stamped 600 or 0, but not by one stamped 400.
                boolean timestampMatches = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A cancel without FROM_URI cancels whatever is current, while one with an empty
                // URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(this.fromUri, intent);
                    // This is recorded so that onHandleIntent does not send a second CANCELLED for
                    // the same download.
                    cancelBroadcastSent = true;
                    stopSelf();
                }
            }
        }

        // The cancel intent still goes to the superclass, so it is also queued for onHandleIntent,
        // which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is queued here too once onStartCommand has handled it: nothing to download.
        if ("com.allarel.tahsin.audio.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Flags are reset for each request because one service instance may handle several
        // downloads in sequence.
        cancelled = false;
        cancelBroadcastSent = false;
        this.fromUri = intent.getStringExtra("com.allarel.tahsin.audio.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.allarel.tahsin.audio.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.allarel.tahsin.audio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.allarel.tahsin.audio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.allarel.tahsin.audio.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.allarel.tahsin.audio.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked first, so a cancelled download is never reported as
            // downloaded; a cancel request has already told its receivers. A null file means an
            // error broadcast has already gone out.
            if (cancelled) {
                if (!cancelBroadcastSent) broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            // Name the file in the target directory after the source URL
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // With overwrite off, an existing file is returned untouched. onHandleIntent then reports
        // it as downloaded without any DOWNLOADING broadcast.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in the finally block
                // always frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Go on without the lock
                    e.printStackTrace();
                }
            }

            broadcastDownloadStarted(fromUri, file.getAbsolutePath(), originalIntent);

            // The listener is kept in a field so that a cancel in onStartCommand or onDestroy can
            // flag it. It gets its own copy of the request intent.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

            CacheSyncTask.sync(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // The lock is released only if held, since acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Only an IOException becomes an error broadcast. Other exceptions, such as the one thrown
        // when no filename can be guessed, propagate out of this method.
        return file;
    }

    private void broadcastDownloadStarted(String fromUri, String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.allarel.tahsin.audio.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The request's extras are copied first, so the FROM_URI and TO_PATH put after them
            // override any values it carried.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.allarel.tahsin.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.allarel.tahsin.audio.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.allarel.tahsin.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.allarel.tahsin.audio.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.allarel.tahsin.audio.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.allarel.tahsin.audio.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns CacheSyncTask progress callbacks into PROGRESS broadcasts and hands the cancel flag
     * back to the sync call through onProgress.
     */
    private final class DownloadProgressListener implements CacheSyncTask.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast and true is returned.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Chunk size is 5% of the total, but at least 2097152 bytes. Example: a total of
            // 100000000 gives 5000000, while 10000000 gives 500000, so 2097152 is used. Before
            // setTotalBytes is called the total is 0 and the minimum applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.allarel.tahsin.audio.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.allarel.tahsin.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.allarel.tahsin.audio.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.allarel.tahsin.audio.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread running onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelBroadcastSent;
    /**
     * Timestamp and URI of the download in progress, compared against incoming cancel requests.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
}
