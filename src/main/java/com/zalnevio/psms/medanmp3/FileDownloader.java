/*
 * Downloads one URL per start request to its TO_PATH, writing to TO_PATH plus ".part" and renaming
 * only once the whole body has arrived, so the final path only ever holds a finished download.
 * Requests run one after another on a single worker thread. pending counts queued and running
 * downloads and changes only on the main thread; the service stops itself when it reaches zero. A
 * CANCEL request marks its URL in a synchronized set that the worker checks between reads. Results
 * are broadcast only to this app's package.
 */
package com.zalnevio.psms.medanmp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads a URL over HTTP to a local file, one download after the other, and reports DOWNLOADING, then
// DOWNLOADED, CANCELLED or ERROR by broadcast. The CANCEL action stops the download of its URL.
public class FileDownloader extends Service {

    /**
     * One thread, so a new download waits until the earlier ones finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because the main thread adds marks while the worker removes them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Created on the main thread with the service, so posted work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Touched only on the main thread: incremented in onStartCommand, decremented through the
     * handler.
     */
    private int pending;

    @Override
    public int onStartCommand(Intent request, int flags, int startId) {
        String fromUri = request.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
        if ("com.zalnevio.psms.medanmp3.FileDownloader.action.CANCEL".equals(request.getAction())) {
            // A mark for a URL that isn't downloading stays until a later request for that URL
            // clears it.
            cancelled.add(fromUri);
            // With nothing queued or running there is no work left, so the service stops now.
            if (pending == 0)
                stopSelf();
            return START_NOT_STICKY;
        }
        // A fresh request clears an older cancel mark so it isn't cancelled as soon as it starts.
        cancelled.remove(fromUri);
        pending++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Two queued downloads give pending 2; after the first it is 1, after the
                        // second 0 and the service stops.
                        if (--pending == 0)
                            stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
        String toPath = request.getStringExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH");
        ArrayList<String> unacceptable = request.getStringArrayListExtra("com.zalnevio.psms.medanmp3.extra.UNACCEPTABLE_MIME_TYPES");
        Intent reply = new Intent("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.DOWNLOADING");
        reply.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
        reply.putExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH", toPath);
        broadcast(reply);

        // The partial file sits beside the target until the rename.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Gives up after 15 s trying to connect or 30 s without data.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.zalnevio.psms.medanmp3.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Anything but 200, a 206 partial reply included, becomes an ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                for (String unwanted : unacceptable) {
                    // Prefix match, so "text/html" also rejects "text/html; charset=utf-8".
                    if (type.startsWith(unwanted))
                        throw new IOException("Unacceptable content type " + type + " " + fromUri);
                }
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per block, so a cancel takes effect after the next read
                    // returns; remove consumes the mark.
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the partial file is deleted.
                        out.close();
                        part.delete();
                        reply = new Intent("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.CANCELLED");
                        reply.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
                        broadcast(reply);
                        return;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename goes down the ERROR path, which deletes the partial file.
            if (!part.renameTo(new File(toPath)))
                throw new IOException("Unable to rename " + part);
            reply = new Intent("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.DOWNLOADED");
            reply.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
            reply.putExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH", toPath);
            // Passes the request's AUTOPLAY flag back unchanged.
            reply.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY",
                    request.getBooleanExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false));
        } catch (IOException e) {
            // Any I/O failure removes the partial file, so no half download is left behind.
            part.delete();
            reply = new Intent("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.ERROR");
            reply.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
            reply.putExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Sends the DOWNLOADED or ERROR reply built above; a cancel has already sent its own reply
        // and returned.
        broadcast(reply);
    }

    private void broadcast(Intent reply) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app.
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Drops queued downloads, which then send no result.
        executor.shutdownNow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients only start this service; binding is refused.
        return null;
    }
}
