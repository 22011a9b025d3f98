/*
 * Checks VideoViewer's screen without network access. Each test opens it with one fixed mVideos
 * whose jsonData lists the qualities, and checks the title and duration, the star and ad view, the
 * play chooser, the quality dialog and bookmark toggling. The static helpers open, latestDialog,
 * text and background are shared with ControlActivityTest and DownloadTest.
 */
package com.belbera.vkvideosdownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.belbera.vkvideosdownloader.models.mVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {
    /**
     * Two qualities, so list index 1 is the 720p link.
     */
    static final String QUALITIES = "[{\"size\":\"360p\",\"link\":\"http://127.0.0.1/360.mp4\"},"
            + "{\"size\":\"720p\",\"link\":\"http://127.0.0.1/720.mp4\"}]";

    // VideoViewer as ControlActivity opens it.
    static VideoViewer open(String jsonData) {
        // The path "/video12_34" is what DownloadTest expects in the saved file name.
        mVideos vid = new mVideos("Cats", "", "/video12_34", "3:05", jsonData, "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewer.class).putExtra("PLACE", vid);
        // setup runs through resume, so the screen is fully built when returned.
        return Robolectric.buildActivity(VideoViewer.class, intent).setup().get();
    }

    static AlertDialog latestDialog() {
        // Idling first lets a dialog shown through posted work exist before the latest dialog is
        // read.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static int background(VideoViewer viewer, int id) {
        // getCreatedFromResId gives the drawable's resource id, which can be compared with
        // R.drawable values.
        return shadowOf(viewer.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheVideo() {
        VideoViewer viewer = open(QUALITIES);
        assertEquals("Cats", text(viewer.findViewById(R.id.vid_title)));
        assertEquals("3:05", text(viewer.findViewById(R.id.vid_dura)));
        assertEquals(R.drawable.star, background(viewer, R.id.star_btn));
        assertNotNull(viewer.findViewById(R.id.adView));
    }

    @Test
    public void playOpensThePickedQualityInAnotherApp() {
        VideoViewer viewer = open(QUALITIES);
        viewer.findViewById(R.id.play_btn).performClick();
        // Picking index 1 chooses the 720p quality.
        latestDialog().getListView().performItemClick(null, 1, 1);

        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open Video in", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/720.mp4"), view.getData());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void qualitiesThatAreNotAnArrayOfferOnlyCancel() {
        // An object instead of an array gives an empty choice list, with only the Cancel button to
        // close it.
        VideoViewer viewer = open("{\"size\":\"360p\"}");
        viewer.findViewById(R.id.play_btn).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(0, dialog.getListView().getAdapter().getCount());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void starAddsThenRemovesTheBookmark() {
        VideoViewer viewer = open(QUALITIES);
        viewer.findViewById(R.id.star_btn).performClick();
        assertEquals("Added To Bookmark", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.golden_star, background(viewer, R.id.star_btn));
        // A new viewer reads the saved bookmarks again, so isBookmark being true shows the star
        // wrote the bookmark file.
        assertTrue(open(QUALITIES).isBookmark);

        viewer.findViewById(R.id.star_btn).performClick();
        assertEquals("Removed From Bookmark", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.star, background(viewer, R.id.star_btn));
        assertFalse(open(QUALITIES).isBookmark);
    }
}
