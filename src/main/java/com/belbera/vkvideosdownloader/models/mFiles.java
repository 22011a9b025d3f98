/*
 * Keeps the bookmarks in one JSON file on external storage. Each change reads the whole list,
 * changes it and writes it all back. getBookmarks parses the file text into mVideos and
 * saveBookmarks rewrites the whole array. A read error makes readBookmark return "", and a parse
 * failure leaves getBookmarks with the entries read so far. The class also hands a path to the
 * media scanner and deletes files.
 */
package com.belbera.vkvideosdownloader.models;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Files on external storage: the bookmarks, kept as a JSON array of every field of each bookmarked
 * mVideos, and the downloaded videos.
 */
public class mFiles {
    /**
     * Each instance names the same file, so separate new mFiles() calls all share one bookmark
     * list.
     */
    File bookmarkFile = new File(Environment.getExternalStorageDirectory(), "VkVideoDownloader.bookmarks");

    public void addToBookmark(mVideos vid) {
        ArrayList<mVideos> list = getBookmarks();
        list.add(vid);
        saveBookmarks(list);
    }

    public void removeFromBookmark(mVideos vid) {
        ArrayList<mVideos> list = getBookmarks();
        // Walking backwards keeps the indexes of entries not yet visited valid while removing.
        // Example: paths [a, b, a] with a removed leave [b].
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getPath().equals(vid.getPath())) {
                list.remove(i);
            }
        }
        saveBookmarks(list);
    }

    /**
     * The saved bookmark text, "" when nothing was saved.
     */
    public String readBookmark() {
        // The buffer is sized from length(), which is 0 for a missing file; opening that file then
        // throws and the method returns "".
        byte[] data = new byte[(int) bookmarkFile.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(bookmarkFile))) {
            in.readFully(data);
        } catch (IOException e) {
            return "";
        }
        // Decoded with the platform default charset, the same one getBytes uses in saveBookmarks.
        return new String(data);
    }

    public ArrayList<mVideos> getBookmarks() {
        ArrayList<mVideos> list = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(readBookmark());
            for (int i = 0; i < saved.length(); i++) {
                // A missing field in entry i throws JSONException, so entries 0 to i-1 are still
                // returned and later ones are dropped.
                JSONObject o = saved.getJSONObject(i);
                list.add(new mVideos(o.getString("title"), o.getString("thumb"), o.getString("path"),
                        o.getString("duration"), o.getString("jsonData"), o.getString("date")));
            }
        } catch (JSONException e) {
            // nothing saved yet
        }
        return list;
    }

    void saveBookmarks(ArrayList<mVideos> list) {
        JSONArray saved = new JSONArray();
        try {
            for (mVideos v : list) {
                saved.put(new JSONObject().put("title", v.getTitle()).put("thumb", v.getThumb())
                        .put("path", v.getPath()).put("duration", v.getDurationTime())
                        .put("jsonData", v.getJsonData()).put("date", v.getDateCreated()));
            }
            // Overwrites the whole file, so any entry not in list is gone. An exception while
            // building the array happens before the file is opened and leaves the old file as it
            // was.
            FileOutputStream out = new FileOutputStream(bookmarkFile);
            out.write(saved.toString().getBytes());
            out.close();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a finished download to the media scanner, so gallery apps list it.
     */
    public void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public void deleteFile(String path) {
        new File(path).delete();
    }
}
