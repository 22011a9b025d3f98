// Stand-in for the ThinDownloadManager library: a small HTTP downloader running one request at a
// time, calling listeners on the main thread. Pause tells nothing; cancel fails the request at once.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ThinDownloadManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    // The downloads not yet ended, by id; touched on the main thread only.
    private final HashMap<Integer, Download> running = new HashMap<>();
    private int lastId = 0;
    private Download last;

    public int add(DownloadRequest request) {
        // Chaining each Download to the one before makes requests run strictly in order, unlike
        // the library, which spreads requests over a pool of dispatcher threads.
        last = new Download(++lastId, request, last);
        running.put(last.id, last);
        last.start();
        return last.id;
    }

    // A resumable request added again goes on from the bytes already saved.
    public void pause(int id) {
        Download download = running.get(id);
        if (download != null) {
            download.stopped = true;
        }
    }

    public void cancel(final int id) {
        pause(id);
        final Download download = running.remove(id);
        if (download != null) {
            main.post(() -> download.request.listener.onDownloadFailed(id, 0, "Download cancelled"));
        }
    }

    private class Download extends Thread {
        final int id;
        final DownloadRequest request;
        final Thread previous;
        volatile boolean stopped = false;

        Download(int id, DownloadRequest request, Thread previous) {
            this.id = id;
            this.request = request;
            this.previous = previous;
        }

        @Override
        public void run() {
            try {
                if (previous != null) {
                    previous.join();
                }
                fetch();
            } catch (IOException | InterruptedException e) {
                end(false, 0, e.toString());
            }
        }

        void fetch() throws IOException {
            File file = new File(request.destination.getPath());
            file.getParentFile().mkdirs();
            long offset = request.resumable ? file.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                end(false, code, connection.getResponseMessage());
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0; // the server sent the whole file
            }
            final long total = offset + connection.getContentLength();
            long done = offset;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, offset > 0)) {
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    progress(total, done);
                }
            }
            end(true, 0, null);
        }

        void progress(final long total, final long done) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        request.listener.onProgress(id, total, done, total > 0 ? (int) (done * 100 / total) : 0);
                    }
                }
            });
        }

        // Tells the listener how the download ended, unless it was paused or cancelled, even after
        // its last byte.
        void end(final boolean complete, final int errorCode, final String message) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (stopped) {
                        return;
                    }
                    running.remove(id);
                    if (complete) {
                        request.listener.onDownloadComplete(id);
                    } else {
                        request.listener.onDownloadFailed(id, errorCode, message);
                    }
                }
            });
        }
    }
}
