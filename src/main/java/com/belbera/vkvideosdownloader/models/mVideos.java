package com.belbera.vkvideosdownloader.models;

import java.io.Serializable;

/**
 * One video: a remote one (path holds "/video<id>", jsonData the JSON array of qualities, each with
 * "size" and "link") or, in the downloads list, a local folder or file (a folder has an empty thumb).
 */
public class mVideos implements Serializable {
    private final String title, thumb, path, durationTime, jsonData, dateCreated;

    public mVideos(String title, String thumb, String path, String durationTime, String jsonData, String dateCreated) {
        this.title = title;
        this.thumb = thumb;
        this.path = path;
        this.durationTime = durationTime;
        this.jsonData = jsonData;
        this.dateCreated = dateCreated;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getPath() {
        return path;
    }

    public String getDurationTime() {
        return durationTime;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getDateCreated() {
        return dateCreated;
    }
}
