/*
 * Runs StreamMetadataTask against a local HTTP server that serves only /7.html, with a status code
 * and page body that each test can change. The stream URL points at the same host and port, so the
 * task reaches that page from the stream address. The listener appends to one list in call order:
 * onResult adds the metadata, and onError adds its two arguments. Each test checks that sequence
 * once the main looper has delivered the callbacks.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

// The live-stream task against a SHOUTcast-like server started here on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {
    private HttpServer server;
    private String stream;
    /**
     * Defaults to 200; the second lookup of the failure test switches it to 404 before running
     * again.
     */
    private int status = 200;
    private String page;

    /**
     * Holds a mixed list so one assertion sequence can check both the order and the kind of
     * callbacks.
     */
    private final List<Object> calls = new ArrayList<Object>();
    private final StreamMetadataTask.ResultListener callback = new StreamMetadataTask.ResultListener() {
        @Override
        public void onResult(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String html, int code) {
            calls.add(html);
            calls.add(code);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is encoded as ISO-8859-1 and its exact length is sent as the content
                // length.
                byte[] body = page.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void lookUp() throws Exception {
        StreamMetadataTask task = new StreamMetadataTask(callback);
        // get() blocks until the background work ends, and idling the main looper then delivers
        // the listener callbacks posted from it.
        task.execute(new String[] { stream });
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheFiguresOfTheStreamsSevenHtml() throws Exception {
        // Seven comma-separated fields: 12 current, 1 status, 40 peak, 100 max, 9 unique and 128
        // bitrate, with everything after the sixth comma being the title. The title keeps its own
        // commas and has &amp; decoded to &.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, Live &amp; Loud</body></html>";
        lookUp();
        assertEquals(1, calls.size());
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Live & Loud", metadata.getSongTitle());
    }

    @Test
    public void aPageInAnotherFormGivesMinus3AndNoPageGivesMinus1ThenTheLookupEnds() throws Exception {
        // The page has no comma-separated figures, so the task reports code -3.
        page = "<html><body><h1>Icecast2 Status</h1></body></html>";
        lookUp();
        status = 404;
        lookUp();
        // Each failed lookup adds three entries: onError's two arguments, then an onResult with
        // the empty metadata. That makes 2 × 3 = 6.
        assertEquals(6, calls.size());
        // onError's html argument receives the stream URL, not the page.
        assertEquals(stream, calls.get(0));
        assertEquals(-3, calls.get(1));
        // assertSame requires empty() to hand out the same shared instance every time.
        assertSame(TrackMetadata.empty(), calls.get(2));
        assertEquals(stream, calls.get(3));
        assertEquals(-1, calls.get(4));
        assertSame(TrackMetadata.empty(), calls.get(5));
    }
}
