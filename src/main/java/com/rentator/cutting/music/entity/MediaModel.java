package com.rentator.cutting.music.entity;

import java.io.Serializable;

/**
 * An audio file on the device: its file name, full path and duration text (e.g. "03:25").
 */
public class MediaModel implements Serializable {
    private String name;
    private String path;
    private String duration;

    public MediaModel(String name, String path, String duration) {
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }
}
