/*
 * Fetches the status page on a background thread and reports on the UI thread. errorCode is
 * advanced as the request gets further, so a null result carries the code of the stage where it
 * stopped.
 */
package com.zalnevio.psms.medanmp3;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

// Looks up a live stream's figures on its SHOUTcast server's /7.html page:
// <body>current listeners,status,peak,max,unique,bitrate,song title</body>.
// A server without a usable 7.html reports -1, a reply in another form -3, any other failure -2;
// the stream's URL goes with the code, and the lookup then ends with TrackMetadata.empty().
final class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    interface ResultListener {
        void onResult(TrackMetadata metadata);

        void onError(String stream, int code);
    }

    private final ResultListener listener;
    private String stream;
    /**
     * -1 until a 200 reply arrives, -3 from then on, and -2 on an I/O failure.
     */
    private int errorCode;

    StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        stream = params[0];
        errorCode = -1;
        URLConnection connection = null;
        try {
            // The absolute path keeps the stream's scheme, host and port and replaces its whole
            // path, so a stream at /live is looked up at /7.html.
            connection = new URL(new URL(stream), "/7.html").openConnection();
            // A non-HTTP scheme can't be a SHOUTcast page, so it ends with -1.
            if (!(connection instanceof HttpURLConnection))
                return null;
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast serves the page, not the stream, to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // From here a null result means the reply didn't have the expected form.
            errorCode = -3;
            return parse(read(connection.getInputStream()));
        } catch (MalformedURLException e) {
            // Caught before IOException, which it extends, so a bad stream URL reports -1 instead
            // of -2.
            return null;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The listener gets onResult every time, preceded by onError on failure.
        if (metadata == null) {
            listener.onError(stream, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            byte[] page = new byte[8192];
            int length = 0;
            int count;
            // Reads at most 8192 bytes; a longer page is cut off, its closing body tag can be
            // lost, and parse then returns null.
            while (length < page.length && (count = in.read(page, length, page.length - length)) > 0)
                length += count;
            // ISO-8859-1 maps each byte to one character, so decoding can't fail.
            return new String(page, 0, length, "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    private static TrackMetadata parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // When start is -1 the search still runs, and the check below rejects the page.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;
        // The limit of 7 keeps commas in the song title inside the last field:
        // "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
