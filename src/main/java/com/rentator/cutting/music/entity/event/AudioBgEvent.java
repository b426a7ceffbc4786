package com.rentator.cutting.music.entity.event;

/**
 * Sent about a background-music tab (type 0 bundled, 1 my materials) to the other tab: isUpdateUse
 * true means a clip was chosen there (the other tab clears its choice), false means the other tab
 * stops playing.
 */
public class AudioBgEvent {
    private final int type;
    private final boolean isUpdateUse;

    public AudioBgEvent(int type, boolean isUpdateUse) {
        this.type = type;
        this.isUpdateUse = isUpdateUse;
    }

    public int getType() {
        return type;
    }

    public boolean isUpdateUse() {
        return isUpdateUse;
    }
}
