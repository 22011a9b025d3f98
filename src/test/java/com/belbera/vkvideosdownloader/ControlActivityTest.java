/*
 * Drives ControlActivity through Robolectric the way a user would. It bookmarks a video and sees
 * it listed, opens it and removes it with a long press. It then switches to downloads, opens the
 * folder, checks the file name and duration, and shares, plays and deletes the file. Launching
 * from the manifest's launcher intent proves ControlActivity is the start screen. The bookmark
 * file and download folder live in Robolectric's external storage, so the test creates them
 * directly with mFiles and File.
 */
package com.belbera.vkvideosdownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belbera.vkvideosdownloader.models.mFiles;
import com.belbera.vkvideosdownloader.models.mVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    /**
     * Kept so the second half of the test can pause and resume the same activity.
     */
    ActivityController<? extends Activity> controller;

    // The app as Android starts it: the manifest's launcher activity.
    Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is known only by name from the manifest, so it is loaded by
        // reflection.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so onResume has already built the page.
        controller = Robolectric.buildActivity(launcher, intent).setup();
        return controller.get();
    }

    static View row(Activity activity, int position) {
        // Idling the main looper lets the RecyclerView lay out its rows after setAdapter;
        // getChildAt returns null when no row exists at that position.
        shadowOf(getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    @Test
    public void listsBookmarksThenDownloads() throws Exception {
        new mFiles().addToBookmark(new mVideos("Cats", "", "/video12_34", "3:05", "[]", ""));
        // selectedPage is static and DownloadTest leaves it at 2, so the page is set explicitly
        // before launching.
        ControlActivity.selectedPage = 0;
        Activity control = launch();
        assertEquals("Cats", VideoViewerTest.text(row(control, 0).findViewById(R.id.vidtitle)));
        assertEquals("3:05", VideoViewerTest.text(row(control, 0).findViewById(R.id.my_dura)));
        row(control, 0).performClick();
        Intent opened = shadowOf(control).getNextStartedActivity();
        assertEquals(VideoViewer.class.getName(), opened.getComponent().getClassName());
        assertEquals("/video12_34", ((mVideos) opened.getSerializableExtra("PLACE")).getPath());
        row(control, 0).performLongClick();
        // The long press removed the only bookmark and showPage redrew, so no row 0 remains.
        assertEquals(null, row(control, 0));

        File folder = new File(Environment.getExternalStorageDirectory(), "VkVideoDownloader");
        folder.mkdirs();
        File video = new File(folder, "video12_34.mp4");
        new FileOutputStream(video).close();
        // Robolectric's retriever shadow reports this duration for the path, and 65000 ms shows as
        // "1:05".
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ControlActivity.selectedPage = 2;
        // Pausing and resuming runs onResume, which rereads selectedPage and shows the downloads
        // page.
        controller.pause().resume();
        assertEquals("VkVideoDownloader", VideoViewerTest.text(row(control, 0).findViewById(R.id.foldername)));
        // Clicking the folder row replaces the list with the folder's .mp4 files.
        row(control, 0).performClick();
        View videoRow = row(control, 0);
        assertEquals("video12_34.mp4", VideoViewerTest.text(videoRow.findViewById(R.id.foldername)));
        assertEquals("1:05", VideoViewerTest.text(videoRow.findViewById(R.id.folder_date)));

        videoRow.findViewById(R.id.share_btn).performClick();
        // The started activity is the chooser; the share intent itself is inside EXTRA_INTENT.
        Intent share = shadowOf(control).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));
        videoRow.performClick();
        Intent play = shadowOf(control).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(video), play.getData());

        videoRow.performLongClick();
        // Yes deletes the file and relists the folder, which is now empty.
        VideoViewerTest.latestDialog().getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(null, row(control, 0));
        assertFalse(video.exists());
    }
}
