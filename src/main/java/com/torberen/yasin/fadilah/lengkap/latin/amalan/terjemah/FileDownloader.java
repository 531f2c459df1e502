/*
 * Each intent is one HTTP request handled on the IntentService worker thread. It sends
 * DOWNLOADING, checks the response code and content type, and streams the body into the target
 * file while sending throttled PROGRESS. It ends with DOWNLOADED, CANCELLED or ERROR. broadcast()
 * copies all of the request's extras into every broadcast, so receivers can match it to its
 * request by FROM_URI or tags such as AUDIO_CACHE_FILENAME. On cancellation or an I/O error the
 * partial file is deleted.
 */
package com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah;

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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra.FROM_URI over HTTP into extra.TO_PATH, one request at a time off the main
 * thread. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.extra.";
    private static final String BROADCAST = "com.torberen.yasin.fadilah.lengkap.latin.amalan.terjemah.FileDownloader.broadcast.";

    /**
     * PROGRESS is sent at most this often, and once more when the download ends.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Set when the service is stopped; the download under way stops at its next read.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // This is set before super.onDestroy, while the worker may still be inside the read loop,
        // so the loop sees it at its next read.
        cancelled = true;

        super.onDestroy();
    }

    private Intent broadcast(Intent request, String action)
    {
        Intent broadcast = new Intent(BROADCAST + action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);

        return broadcast;
    }

    private void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message)
    {
        send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void sendProgress(Intent request, long bytes, long total)
    {
        send(broadcast(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;

        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        // TO_PATH must be present, because new File(null) throws NullPointerException before any
        // broadcast is sent.
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));

        send(broadcast(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        // Stays true unless the loop breaks on cancellation.
        boolean complete = true;

        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();

            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();

            // Any code outside 200 to 299 sends an error such as "HTTP 404 Not Found: <uri>". No
            // file has been opened yet at this point.
            if (code < 200 || code > 299)
            {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }

            // The media type is compared without its parameters, so "text/html; charset=utf-8"
            // is refused as "text/html".
            String type = connection.getContentType();
            // Entries must be lowercase and carry no parameters, since only the response type is
            // normalized.
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            if (type != null && refused != null)
            {
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);

                if (refused.contains(mime))
                {
                    sendError(request, "Unacceptable type " + mime + ": " + fromUri);
                    return;
                }
            }

            // The value is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 makes the first read always send PROGRESS, since the current clock is
            // far past 250 ms.
            long progressTime = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) >= 0)
                {
                    // This is checked after a read returns, so a stop waits for the current read
                    // to finish, and those bytes are discarded.
                    if (cancelled)
                    {
                        complete = false;
                        break;
                    }

                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();

                    // With a read every 100 ms, PROGRESS goes out at the first read, then about
                    // every 300 ms, because 200 ms still falls short of the interval.
                    if (now - progressTime >= PROGRESS_INTERVAL_MS)
                    {
                        progressTime = now;
                        sendProgress(request, bytes, total);
                    }
                }
            }

            if (complete)
            {
                // The final PROGRESS reports the full count even when the last read fell inside
                // the interval.
                sendProgress(request, bytes, total);
                send(broadcast(request, "DOWNLOADED"));
            }
            else
            {
                file.delete();
                send(broadcast(request, "CANCELLED"));
            }
        }
        catch (IOException e)
        {
            // This is also reached after the file was opened, so no partial file stays behind. If
            // the file was never created, delete just returns false.
            file.delete();
            sendError(request, e.toString());
        }
        finally
        {
            // Runs on every path, including the early returns after an ERROR broadcast.
            if (connection != null)
                connection.disconnect();
        }
    }
}
