package com.rentator.cutting.music.view;

/**
 * Result of an FFmpeg job started by a screen.
 */
public interface OnSaveListener {
    void saveSuccess();

    void saveFail();
}
