package com.rentator.cutting.music.entity.event;

/**
 * Posted when the user logs in, logs out or changes, so screens refresh the user info.
 */
public class UserEvent {
}
