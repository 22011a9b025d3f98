package com.belbera.vkvideosdownloader.app;

import android.app.Application;

public class AppController extends Application {
    // Set once the user has bookmarked or started a download.
    public static boolean APP_STARTED = false;
}
