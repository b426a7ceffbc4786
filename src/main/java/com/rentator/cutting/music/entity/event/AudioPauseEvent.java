package com.rentator.cutting.music.entity.event;

/**
 * Posted when a background clip starts, so the mixing screen pauses its own player.
 */
public class AudioPauseEvent {
}
