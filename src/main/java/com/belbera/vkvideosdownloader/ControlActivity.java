/*
 * Shows one of two lists in a single RecyclerView, chosen by the static selectedPage. The lists
 * are the bookmarks read through mFiles, or the download folder and then the .mp4 files inside it.
 * onResume rebuilds the page every time, so a change made on another screen appears on return,
 * such as VideoViewer setting selectedPage to 2 after a download, as DownloadTest checks. Adapter
 * callbacks report a position into items, and each rebuild replaces items, so items must always be
 * the list behind the adapter that is set. Bookmark rows open VideoViewer, file rows open or share
 * the file in another app, and long presses remove a bookmark or, after a Yes, delete a file.
 */
package com.belbera.vkvideosdownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belbera.vkvideosdownloader.adapters.FoldersAdapter;
import com.belbera.vkvideosdownloader.adapters.VideosAdapter;
import com.belbera.vkvideosdownloader.models.mFiles;
import com.belbera.vkvideosdownloader.models.mVideos;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's start: page 2 lists the downloads, any other page the bookmarks.
 */
public class ControlActivity extends AppCompatActivity implements VideosAdapter.onmyClick, VideosAdapter.onmyLongClick,
        FoldersAdapter.OnFolderClicked, FoldersAdapter.OnVideoClicked {
    /**
     * Static, so other screens can set it before this one resumes and it outlives the activity
     * instance; 2 means downloads and any other value means bookmarks.
     */
    public static int selectedPage = 0;
    RecyclerView list;
    /**
     * The rows behind the current adapter; the click handlers index into it, so it is replaced
     * together with each setAdapter call.
     */
    ArrayList<mVideos> items;
    /**
     * The directory last opened, kept so listVideos can reread it after a delete.
     */
    String folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPage();
    }

    public void show_bookmarks(View v) {
        selectedPage = 0;
        showPage();
    }

    public void show_downloads(View v) {
        selectedPage = 2;
        showPage();
    }

    public void showPage() {
        if (selectedPage != 2) {
            items = new mFiles().getBookmarks();
            list.setAdapter(new VideosAdapter(this, items, this, this));
            return;
        }
        // The folder VideoViewer downloads into.
        File dir = new File(Environment.getExternalStorageDirectory(), "VkVideoDownloader");
        items = new ArrayList<>();
        // A missing folder leaves the list empty rather than showing a row that cannot be opened.
        if (dir.exists()) {
            items.add(new mVideos(dir.getName(), "", dir.getPath(), "", "", date(dir)));
        }
        // The cast makes the adapter receive this as a folder listener; listVideos passes the same
        // object as a video listener instead.
        list.setAdapter(new FoldersAdapter(this, items, (FoldersAdapter.OnFolderClicked) this));
    }

    @Override
    public void onItemClick(View v, int pos) {
        // mVideos is Serializable, which lets the whole row travel as the PLACE extra.
        startActivity(new Intent(this, VideoViewer.class).putExtra("PLACE", items.get(pos)));
    }

    @Override
    public void onItemLongClick(View v, int pos) {
        // Removal matches on path, so every bookmark with this path goes; showPage then rereads
        // the file to redraw.
        new mFiles().removeFromBookmark(items.get(pos));
        showPage();
    }

    @Override
    public void ondirClicked(View v, int pos) {
        folder = items.get(pos).getPath();
        listVideos();
    }

    /**
     * Lists the .mp4 files of folder; each keeps its own path as thumbnail, so Glide draws a frame.
     */
    void listVideos() {
        items = new ArrayList<>();
        File[] files = new File(folder).listFiles();
        // listFiles gives null when the folder is missing or unreadable, which is treated here as
        // an empty folder.
        for (File f : files == null ? new File[0] : files) {
            // The match is case sensitive, so a name ending in ".MP4" is skipped; rows follow
            // listFiles order, which File does not define.
            if (f.getName().endsWith(".mp4")) {
                items.add(new mVideos(f.getName(), f.getPath(), f.getPath(), duration(f.getPath()), "", date(f)));
            }
        }
        list.setAdapter(new FoldersAdapter(this, items, (FoldersAdapter.OnVideoClicked) this));
    }

    static String date(File file) {
        // Uses the device's default locale and date-time style, so the text differs between
        // devices.
        return DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
    }

    /**
     * The video's length as m:ss, "" when it cannot be read.
     */
    static String duration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            // Example: "65000" ms gives 65 s and then "1:05"; minutes do not roll into hours, so
            // 3725000 ms gives "62:05". A missing duration key gives null, and Long.parseLong then
            // throws NumberFormatException, which the RuntimeException branch turns into "".
            long seconds = Long.parseLong(millis) / 1000;
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        } catch (RuntimeException | IOException e) {
            return "";
        }
    }

    @Override
    public void onVideoClicked(View v, int pos) {
        Intent vp = new Intent(Intent.ACTION_VIEW);
        vp.setDataAndType(Uri.fromFile(new File(items.get(pos).getPath())), "video/*");
        // The chooser wraps the view intent, which is why the tests read it back from
        // EXTRA_INTENT.
        startActivity(Intent.createChooser(vp, "Open Video in"));
    }

    @Override
    public void onShareClicked(View v, int pos) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(items.get(pos).getPath())));
        startActivity(Intent.createChooser(share, "Share Video"));
    }

    @Override
    public void onLongClicked(View v, final int pos) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        // Not cancelable, so only Yes or No closes the dialog.
        ab.setMessage("Are you sure you want to delete this video ?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new mFiles().deleteFile(items.get(pos).getPath());
                // Rebuilds the list from disk, so the deleted file disappears and positions match
                // again.
                listVideos();
            }
        }).setNegativeButton("No", null).show();
    }
}
