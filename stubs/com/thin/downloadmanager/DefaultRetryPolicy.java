// Stand-in for the ThinDownloadManager library's retry policy: the stand-in manager tries each request once.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
}
