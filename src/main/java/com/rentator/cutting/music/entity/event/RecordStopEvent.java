package com.rentator.cutting.music.entity.event;

/**
 * Posted when a recording stops, with the recorded file.
 */
public class RecordStopEvent {
    private final String path;

    public RecordStopEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
