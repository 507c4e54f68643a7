/*
 * Queues download requests on one worker thread and reports each step as a local broadcast, named
 * by the prefix plus a step word. onStartCommand runs on the main thread and marks a cancelled URL
 * in cancelledUrls before its intent is queued. The worker checks that set before connecting and
 * after each chunk, and removes the URL when that download ends. Every answer carries a copy of
 * the request's extras, so receivers match it to their request by URL. The target file appears
 * only by a rename from the .part file, after the byte count checks out.
 */
package com.zallerel.republik;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * IntentService that downloads one file a request over HTTP into the cache folder. A request with
 * no action is a download; it is answered with DOWNLOADING and PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each echoing the request's extras (URL, path, cache file name, autoplay).
 * CANCEL is acted on in onStartCommand on the main thread, so it reaches a running download; a
 * cancel that no download takes up is answered CANCELLED when its turn comes.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.app.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.app.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.app.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.app.extra.TOTAL_BYTES";

    /**
     * URLs with a cancel not yet taken up. Added to on the main thread, read by the worker.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the request joins the queue, so the mark is seen at once by a download that
        // is already running or still waiting.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUrls.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // remove gives true only if no download of that URL took the mark up, so each cancel
            // is answered once, either here or by the download.
            if (cancelledUrls.remove(url))
                send(answer("CANCELLED", intent));
            return;
        }
        try {
            download(url, intent);
        }
        finally {
            // The download has answered, so a cancel still queued for it needs no answer.
            cancelledUrls.remove(url);
        }
    }

    private void download(String url, Intent request) {
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (url == null || url.length() == 0 || path == null || path.length() == 0) {
            send(error(request, "No URL or path to download"));
            return;
        }
        // Written beside the target and renamed when complete, so the target is never partial.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // A cancel that came while this request waited in the queue stops it before any
            // connection opens, so no part file is made.
            if (cancelledUrls.contains(url)) {
                send(answer("CANCELLED", request));
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                send(error(request, "HTTP " + code));
                return;
            }
            // A page served in place of the file (text/html, say) is refused.
            String type = connection.getContentType();
            // Drops parameters and case to match the list: a header of Audio/MPEG; charset=x
            // becomes audio/mpeg, and no header becomes empty.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                send(error(request, "Unacceptable MIME type " + type));
                return;
            }
            send(answer("DOWNLOADING", request));
            // An unknown length of -1 becomes 0, which turns off the length check after the loop.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0, lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // The cancel mark is checked after each read, so a cancel takes effect within one
                // chunk.
                for (int count; (count = in.read(buffer)) > 0 && !cancelledUrls.contains(url); ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress broadcasts a second.
                    long now = SystemClock.elapsedRealtime();
                    // lastProgressTime starts at 0 and elapsedRealtime counts from boot, so in
                    // practice the first chunk sends PROGRESS.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(answer("PROGRESS", request).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // A mark here means the loop stopped for a cancel, or a cancel came right after the
            // last chunk; either way the part file is removed and nothing is renamed.
            if (cancelledUrls.contains(url)) {
                part.delete();
                send(answer("CANCELLED", request));
                return;
            }
            // With a known length, a short body is an error: 1000 of 5000 bytes throws, and the
            // catch deletes the part file.
            if (total > 0 && done != total)
                throw new IOException("Download ended after " + done + " of " + total + " bytes");
            if (!part.renameTo(new File(path)))
                throw new IOException("Unable to write " + path);
            send(answer("DOWNLOADED", request));
        }
        catch (IOException e) {
            part.delete();
            // Some IOExceptions carry no message, so the exception's own string is sent instead.
            send(error(request, e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent answer(String what, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        // Copies every request extra, including URL and path, onto the answer.
        intent.putExtras(request);
        return intent;
    }

    private Intent error(Intent request, String message) {
        // The message is the one extra an ERROR carries beyond the request's own.
        return answer("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
