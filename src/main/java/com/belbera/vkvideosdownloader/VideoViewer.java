/*
 * Shows one video passed in through the launching Intent and lets the user bookmark it, open one
 * of its quality links in an external player, or download it to external storage. putLinks turns
 * the video's JSON data into two parallel lists: quality labels for the picker dialog and the
 * matching URLs. play_vid hands the picked index to checkFile. Downloads run through
 * ThinDownloadManager, and the flags isdownloading, ispaused and isClosed are shared between the
 * pause button, the cancel dialogs and the download listener, deciding how each callback reacts. A
 * back press during a download asks for confirmation and cancels first.
 */
package com.belbera.vkvideosdownloader;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import com.belbera.vkvideosdownloader.app.AppController;
import com.belbera.vkvideosdownloader.models.mFiles;
import com.belbera.vkvideosdownloader.models.mVideos;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewer extends AppCompatActivity {
    private AdView adView;
    /**
     * Static so that showInterestial, a static method, can reach the ad created by the latest
     * onCreate; it stays null until an activity has been created.
     */
    private static InterstitialAd mInterstitialAd;
    mVideos vids;
    Button bookbtn, play_pause;
    TextView mystats;
    TextView progresstxt;
    RelativeLayout downbtn;
    RelativeLayout downpnl;
    ProgressBar pros;
    /**
     * Id returned by the download manager for the current request; pause and cancel act on it, and
     * a resume replaces it with the new id.
     */
    int downloaded_id;
    ArrayList<String> _links;
    ArrayAdapter<String> _names;
    /**
     * isdownloading is true while a request runs unpaused; ispaused makes onDownloadFailed ignore
     * failures that arrive after a pause.
     */
    boolean isdownloading = false;
    boolean ispaused = false;
    String file_place;
    ProgressDialog progressDialog;
    private ThinDownloadManager downloadManager;
    boolean isBookmark = false;
    boolean isExtra = false;
    int test_id;
    /**
     * Folder on external storage under which every file_place is built.
     */
    String extractPath = Environment.getExternalStorageDirectory().toString() + "/VkVideoDownloader";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest interstialRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(interstialRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);


        // The launcher must put an mVideos under "PLACE", since its thumb, title, duration, path
        // and JSON data are read right below.
        vids = (mVideos) getIntent().getSerializableExtra("PLACE");
        ImageView vid_img = findViewById(R.id.vid_img);
        Button playbtn = findViewById(R.id.play_btn);
        bookbtn = findViewById(R.id.star_btn);
        play_pause = findViewById(R.id.play_pause);
        TextView title = findViewById(R.id.vid_title);
        progresstxt = findViewById(R.id.txt_progress);
        downbtn = findViewById(R.id.down_btn_panel);
        downpnl = findViewById(R.id.downloading_panel);
        pros = findViewById(R.id.progressBar);
        TextView dura = findViewById(R.id.vid_dura);
        mystats = findViewById(R.id.down_stats);
        Glide.with(this).load(vids.getThumb()).into(vid_img);
        title.setText(vids.getTitle());
        dura.setText(vids.getDurationTime());
        // Needs bookbtn and vids set, so it runs after both are assigned.
        checkbookmark();
        downloadManager = new ThinDownloadManager();
        downbtn.setVisibility(View.VISIBLE);
        downpnl.setVisibility(View.GONE);
        // Fills _names and _links before any dialog can use them.
        putLinks();
        playbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play_vid(false);
            }
        });
        bookbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFiles bkm = new mFiles();
                // isBookmark holds the state found by the last checkbookmark, so a click toggles
                // it; checkbookmark runs again afterwards to refresh both the star and the flag.
                if (!isBookmark) {
                    bkm.addToBookmark(vids);
                    Toast.makeText(getApplicationContext(), "Added To Bookmark", Toast.LENGTH_LONG).show();
                } else {
                    bkm.removeFromBookmark(vids);
                    Toast.makeText(getApplicationContext(), "Removed From Bookmark", Toast.LENGTH_LONG).show();
                }
                AppController.APP_STARTED = true;
                checkbookmark();
            }
        });
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseDownloading();

            }
        });

    }

    /**
     * Expects a JSON array of objects with "size" and "link" strings, for example
     * [{"size":"360p","link":"..."}]; element i goes to both _names and _links at index i, so a
     * dialog position is a valid link index. On a JSONException parsing stops and the entries
     * already added are kept.
     */
    public void putLinks() {
        _names = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        _links = new ArrayList<>();
        try {
            JSONArray jsonarray = new JSONArray(vids.getJsonData());
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = (JSONObject) jsonarray.get(i);
                _names.add(jsonobject.getString("size"));
                _links.add(jsonobject.getString("link"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * item is the dialog position, valid for _links because both lists are filled together.
     * isDownload false opens the link in an external player; true downloads it.
     */
    public void checkFile(int item, boolean isDownload) {
        if (!isDownload) {
            // Passes true, so the ad shows only when the random draw in showInterestial hits.
            showInterestial(true);
            Intent vp = new Intent(Intent.ACTION_VIEW);
            vp.setDataAndType(Uri.parse(_links.get(item)), "video/*");
            startActivity(Intent.createChooser(vp, "Open Video in"));
        } else {
            // Takes the text after "/video" in the path, so the path must contain "/video"; for a
            // path ending in /video123_456 the file name is video123_456.
            String filename = "video" + vids.getPath().split("/video")[1];
            file_place = extractPath + "/" + filename + ".mp4";
            // An existing file is not overwritten: the current time in milliseconds is appended
            // instead, giving video123_456<millis>.mp4.
            if (new File(file_place).exists()) {
                long timeStamp = System.currentTimeMillis();
                file_place = extractPath + "/" + filename + timeStamp + ".mp4";
            }
            download(_links.get(item), file_place);
        }
    }

    /**
     * Needs downloadRequest from download. Resuming adds the same resumable request again and
     * keeps the new id, so a later pause or cancel targets it.
     */
    public void pauseDownloading() {
        // Resume branch: re-adds the stored resumable request and shows the pause icon again.
        if (!isdownloading) {
            mystats.setText("Downloading");
            ispaused = false;
            downloaded_id = downloadManager.add(downloadRequest);
            Drawable mdraw = getResources().getDrawable(R.drawable.ic_loading_pause);
            play_pause.setBackground(mdraw);
            isdownloading = true;
        } else {
            // Pause branch: ispaused is set so that any failure callback arriving while paused
            // leaves the progress panel in place.
            mystats.setText("Paused");
            ispaused = true;
            downloadManager.pause(downloaded_id);
            isdownloading = false;
            Drawable mdraw = getResources().getDrawable(R.drawable.ic_loading_renew);
            play_pause.setBackground(mdraw);
        }
    }

    public void checkbookmark() {
        mFiles bk = new mFiles();
        String bookmarks = bk.readBookmark();
        // Same suffix as the file name in checkFile; the bookmark text is searched with a plain
        // substring test.
        String tocheck = vids.getPath().split("/video")[1];
        if (bookmarks.contains(tocheck)) {
            Drawable mdraw = getResources().getDrawable(R.drawable.golden_star);
            bookbtn.setBackground(mdraw);
            isBookmark = true;
        } else {
            Drawable mdraw = getResources().getDrawable(R.drawable.star);
            bookbtn.setBackground(mdraw);
            isBookmark = false;
        }
    }

    /**
     * Kept so pauseDownloading can add the same request again to resume.
     */
    DownloadRequest downloadRequest;

    /**
     * link is the remote file and destination the local one. The download starts at once
     * and the download button gives way to the progress panel.
     */
    public void download(String link, final String destination) {
        // Pixels per dp, used below to turn the margin sizes into pixels; at density 2.0 a 60 dp
        // margin is 120 px.
        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        downloadRequest = new DownloadRequest(Uri.parse(link))
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDownloadResumable(true)
                .setDestinationURI(Uri.parse(destination)).setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        // isdownloading is cleared before onBackPressed so that the call leaves
                        // the activity instead of asking to cancel.
                        downbtn.setVisibility(View.VISIBLE);
                        downpnl.setVisibility(View.GONE);
                        // Static field on ControlActivity, set to 2 before the activity is left.
                        ControlActivity.selectedPage = 2;
                        isdownloading = false;
                        mFiles mf = new mFiles();
                        mf.scanFile(getApplicationContext(), destination);
                        onBackPressed();
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        // Failures while paused are ignored. Otherwise isClosed separates a user
                        // cancel, whose partial file is deleted and flag reset, from any other
                        // error; both cases restore the download button.
                        if (!ispaused) {
                            if (isClosed) {
                                isClosed = false;
                                mFiles mf = new mFiles();
                                mf.deleteFile(destination);
                                Toast.makeText(getApplicationContext(), "Downloading has been Closed!", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Ops Something Wrong!", Toast.LENGTH_LONG).show();
                            }
                            downbtn.setVisibility(View.VISIBLE);
                            downpnl.setVisibility(View.GONE);
                            isdownloading = false;
                        }
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        // progress is the percentage reported by the download manager, shown both
                        // as text and on the bar.
                        progresstxt.setText(progress + "% Downloaded");
                        pros.setProgress(progress);
                    }
                });
        downloaded_id = downloadManager.add(downloadRequest);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) pros.getLayoutParams();
        // With play_pause visible the bar keeps 60 dp on its right for the button; otherwise it
        // keeps 30 dp and the button is hidden.
        if (!isExtra) {
            param.rightMargin = (int) (60 * scale);
            pros.setLayoutParams(param);
            play_pause.setVisibility(View.VISIBLE);
        } else {
            param.rightMargin = (int) (30 * scale);
            pros.setLayoutParams(param);
            play_pause.setVisibility(View.GONE);

        }
        downbtn.setVisibility(View.GONE);
        downpnl.setVisibility(View.VISIBLE);
        Drawable mdraw = getResources().getDrawable(R.drawable.ic_loading_pause);
        play_pause.setBackground(mdraw);
        // Marks the download as running, so back presses ask first and the pause button takes its
        // pause branch.
        isdownloading = true;
        AppController.APP_STARTED = true;
    }

    boolean isClosed = false;

    /**
     * Cancels, a paused download too, and flags isClosed, so onDownloadFailed treats the next
     * failure as this cancel.
     */
    public void close_downloading(View v) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage("Are you sure you want to cancel downloading ?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared so that the failure from this cancel is not swallowed by the paused
                // guard in onDownloadFailed, which then deletes the partial file.
                ispaused = false;
                downloadManager.cancel(downloaded_id);
                isClosed = true;

            }
        }).setNegativeButton("No", null).show();

    }

    /**
     * Opens the same quality dialog as the play button, but picking an entry downloads it.
     */
    public void start_downloading(View v) {
        play_vid(true);
    }

    /**
     * isDownload chooses what picking a quality does: false opens it externally, true downloads it.
     * With an empty _names the dialog offers only cancel.
     */
    public void play_vid(final Boolean isDownload) {
        AlertDialog.Builder aba = new AlertDialog.Builder(this);
        aba.setTitle("Select Type Of Video ..");
        aba.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The adapter's positions match _links indexes, which checkFile relies on.
        aba.setAdapter(_names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg, int item) {
                checkFile(item, isDownload);
            }
        });
        aba.show();
    }

    // Shows the interstitial always when not forced, otherwise about one time in three
    public static void showInterestial(boolean force) {
        Random rand = new Random();
        // n ends up in 1..3, so n == 2 has a one-in-three chance; when force is false the draw
        // does not matter.
        int n = rand.nextInt(3);
        n += 1;
        if (n == 2 || !force) {
            // Nothing is shown if the ad has not finished loading, and no retry is made.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While downloading, back asks first. Yes cancels, sets isClosed so the failure callback
        // deletes the partial file, clears isdownloading and calls onBackPressed again, which then
        // takes the plain branch and leaves.
        if (!isdownloading) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage("Are you sure you want to cancel downloading ?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadManager.cancel(downloaded_id);
                    isClosed = true;
                    isdownloading = false;
                    onBackPressed();
                }
            }).setNegativeButton("No", null).show();
        }
    }

}
