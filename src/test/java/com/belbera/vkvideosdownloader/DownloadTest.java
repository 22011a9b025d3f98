package com.belbera.vkvideosdownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads from a server on 127.0.0.1 that serves VIDEO, honours "Range: bytes=N-", answers
 * /error with 500, and on /stall sends the first HALF bytes, then waits for release.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The pattern (byte)(i * 7) makes misplaced or repeated chunks fail assertArrayEquals; for
     * example, byte 37 is (byte) 259, which is 3.
     */
    static final byte[] VIDEO = new byte[100000];
    static final int HALF = 50000;
    HttpServer server;
    /**
     * Also counted down in stopServer, so a handler thread still stalled at the end of a test
     * stops waiting.
     */
    CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server thread writes it and the test thread reads it; it holds the last
     * Range header received.
     */
    volatile String range;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < VIDEO.length; i++) {
            VIDEO[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which download reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String asked = exchange.getRequestHeaders().getFirst("Range");
            if (path.equals("/error")) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                int from = 0;
                if (asked != null) {
                    range = asked;
                    from = Integer.parseInt(asked.replaceAll("\\D", ""));
                }
                // Content length is the remaining bytes; for example, a range from 50000 gives 206
                // and 50000.
                exchange.sendResponseHeaders(asked == null ? 200 : 206, VIDEO.length - from);
                OutputStream out = exchange.getResponseBody();
                // Only the first, unranged request stalls; a resumed request has from greater than
                // 0 and gets the rest at once.
                if (path.equals("/stall") && from == 0) {
                    out.write(VIDEO, 0, HALF);
                    out.flush();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // After release the rest of the body follows, so a client that is still
                    // reading gets all 100000 bytes.
                    from = HALF;
                }
                out.write(VIDEO, from, VIDEO.length - from);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before failing with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    // Presses the download panel and picks the only quality, a link to this server.
    VideoViewer download(String link) {
        // One quality whose link points at this server's port and the given path.
        VideoViewer viewer = VideoViewerTest.open("[{\"size\":\"360p\",\"link\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + link + "\"}]");
        ((ViewGroup) viewer.findViewById(R.id.down_btn_panel)).getChildAt(0).performClick();
        VideoViewerTest.latestDialog().getListView().performItemClick(null, 0, 0);
        return viewer;
    }

    @Test
    public void downloadSavesTheFileAndClosesTheScreen() throws Exception {
        ControlActivity.selectedPage = 0;
        final VideoViewer viewer = download("/video.mp4");
        // VideoViewer finishes itself once the download completes.
        waitFor(viewer::isFinishing);
        // The file name comes from the video's path "/video12_34" set in VideoViewerTest.open.
        File saved = new File(viewer.extractPath, "video12_34.mp4");
        assertArrayEquals(VIDEO, Files.readAllBytes(saved.toPath()));
        assertEquals("100% Downloaded", VideoViewerTest.text(viewer.findViewById(R.id.txt_progress)));
        assertEquals(100, ((ProgressBar) viewer.findViewById(R.id.progressBar)).getProgress());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        // After a download, selectedPage is left at 2, so ControlActivity shows downloads on
        // return.
        assertEquals(2, ControlActivity.selectedPage);

        // The same video again keeps the first file and saves under a new name.
        final VideoViewer again = download("/video.mp4");
        waitFor(again::isFinishing);
        // The second download of the same video lands under a new name, so the folder holds two
        // files and the first is unchanged.
        assertEquals(2, new File(viewer.extractPath).list().length);
        assertArrayEquals(VIDEO, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        final VideoViewer viewer = download("/stall");
        final File file = new File(viewer.extractPath, "video12_34.mp4");
        // HALF is 50000 of 100000 bytes, so the label must read 50%.
        waitFor(() -> file.length() == HALF && VideoViewerTest.text(viewer.findViewById(R.id.txt_progress)).equals("50% Downloaded"));

        viewer.findViewById(R.id.play_pause).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Paused", VideoViewerTest.text(viewer.findViewById(R.id.down_stats)));
        assertEquals(R.drawable.ic_loading_renew, VideoViewerTest.background(viewer, R.id.play_pause));

        // Releasing the server sends the rest, but the paused reader has stopped, so after 300 ms
        // the file is still short.
        release.countDown();
        Thread.sleep(300);
        assertTrue(file.length() < VIDEO.length);

        viewer.findViewById(R.id.play_pause).performClick();
        assertEquals("Downloading", VideoViewerTest.text(viewer.findViewById(R.id.down_stats)));
        waitFor(viewer::isFinishing);
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
        assertNotNull(range);
    }

    @Test
    public void cancelDeletesThePartialFileOnlyAfterYes() throws Exception {
        final VideoViewer viewer = download("/stall");
        final File file = new File(viewer.extractPath, "video12_34.mp4");
        waitFor(() -> file.length() == HALF);

        // Back asks whether to cancel; No keeps the screen and the downloading panel.
        viewer.onBackPressed();
        VideoViewerTest.latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(viewer.isFinishing());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.downloading_panel).getVisibility());

        // Yes on close shows the toast, deletes the partial file and shows the download buttons
        // again.
        viewer.findViewById(R.id.close_btn).performClick();
        VideoViewerTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Downloading has been Closed!", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.down_btn_panel).getVisibility());
    }

    @Test
    public void cancelAfterPauseDeletesThePartialFile() throws Exception {
        final VideoViewer viewer = download("/stall");
        final File file = new File(viewer.extractPath, "video12_34.mp4");
        waitFor(() -> file.length() == HALF);
        viewer.findViewById(R.id.play_pause).performClick();
        viewer.findViewById(R.id.close_btn).performClick();
        VideoViewerTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        // The 500 reaches onDownloadFailed, which shows the toast and hides the downloading panel.
        final VideoViewer viewer = download("/error");
        waitFor(() -> "Ops Something Wrong!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, viewer.findViewById(R.id.downloading_panel).getVisibility());
    }
}
