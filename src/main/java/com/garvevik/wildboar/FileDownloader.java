package com.garvevik.wildboar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through the file TO_PATH + ".part", which becomes
 * TO_PATH once complete. It asks for ACCEPT_HEADER and refuses an answer whose type is one of
 * UNACCEPTABLE_MIME_TYPES. It answers with DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the extras it was given.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent carries the FROM_URI and a TIMESTAMP, and stops downloads of that URL whose
     * TIMESTAMP is not later.
     */
    private static final String ACTION_CANCEL = "com.garvevik.wildboar.FileDownloader.action.CANCEL";

    /** For each URL, the time of its latest cancel: downloads asked for until then stop. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on the main thread, as soon as it is sent: the worker runs one
     * download at a time, and the running or queued download of that URL stops at its next read.
     * The cancel intent itself then passes through the queue doing nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel of the URL replaces the earlier one, and entries are never removed. A
            // cancel at 200 stops downloads stamped 150 or 200, but not one stamped 250.
            cancels.put(intent.getStringExtra("com.garvevik.wildboar.extra.FROM_URI"),
                    intent.getLongExtra("com.garvevik.wildboar.extra.TIMESTAMP", 0));
        }
        // Always handed on, so a cancel intent also reaches the queue, where onHandleIntent drops
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.garvevik.wildboar.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.garvevik.wildboar.extra.TO_PATH"));
        // Writing to .part keeps a half-done download from sitting at TO_PATH, which the existence
        // check below would take as finished.
        File part = new File(file.getPath() + ".part");
        // A missing TIMESTAMP reads as 0, so any cancel of this URL with a time of 0 or more stops
        // it.
        long timestamp = intent.getLongExtra("com.garvevik.wildboar.extra.TIMESTAMP", 0);
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (file.exists() && !intent.getBooleanExtra("com.garvevik.wildboar.extra.OVERWRITE", false)) {
            send(reply("DOWNLOADED", intent));
            return;
        }
        // Sent before connecting, so listeners hear of the attempt even when the connection then
        // fails.
        send(reply("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Must be set before getContentType, which opens the connection and fixes the request.
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.garvevik.wildboar.extra.ACCEPT_HEADER"));
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(
                    "com.garvevik.wildboar.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" is checked as "audio/mpeg".
            // The list must therefore hold lowercase types without parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                // Ends as ERROR with this message, before any .part file exists.
                throw new IOException(getString(R.string.download_unacceptable_type, type));
            }
            // -1 when the server sends no length; it goes out as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long bytes = 0;
            long progressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked after each read and before writing, so a cancel stops at the next
                    // chunk and the partial file is thrown away.
                    Long cancelTime = cancels.get(fromUri);
                    if (cancelTime != null && cancelTime >= timestamp) {
                        // Closed before the delete so the file is not held open. The finally
                        // closes it again, which has no effect on a closed stream.
                        out.close();
                        part.delete();
                        send(reply("CANCELLED", intent));
                        // The outer finally still disconnects the connection.
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most twice a second, the first after the first read.
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        send(reply("PROGRESS", intent)
                                .putExtra("com.garvevik.wildboar.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.garvevik.wildboar.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename runs only after both streams are closed, so only a fully written file
            // reaches TO_PATH. A failed rename ends as ERROR.
            if (!part.renameTo(file)) {
                throw new IOException(getString(R.string.unable_to_save_file, file.getPath()));
            }
            send(reply("DOWNLOADED", intent));
        } catch (IOException e) {
            // Also runs when no .part was created; the delete then just returns false.
            part.delete();
            send(reply("ERROR", intent).putExtra("com.garvevik.wildboar.extra.ERROR_MESSAGE",
                    e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each reply carries every extra of the request, so a listener can tell which download it
     * answers. The action reads, for example, "...FileDownloader.broadcast.PROGRESS".
     */
    private Intent reply(String broadcast, Intent intent) {
        return new Intent("com.garvevik.wildboar.FileDownloader.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
    }

    private void send(Intent broadcast) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
