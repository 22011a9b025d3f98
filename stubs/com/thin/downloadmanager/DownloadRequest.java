// Stand-in for the ThinDownloadManager library's request.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    // The stand-in manager runs requests one after another, whatever their priority.
    public enum Priority { HIGH }

    final Uri uri;
    Uri destination;
    boolean resumable;
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    /**
     * Drops the policy and just returns this, unlike ThinDownloadManager, which stores it for
     * retrying the download.
     */
    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        return this;
    }

    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
