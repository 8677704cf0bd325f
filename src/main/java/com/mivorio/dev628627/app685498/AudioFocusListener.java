/*
 * A callback pair through which focus changes reach AudioService, which ducks, pauses or resumes
 * in response.
 */
package com.mivorio.dev628627.app685498;

/**
 * Told by AudioFocusHelper when audio focus comes back or is lost; canDuck is true when playing on
 * at a lower volume is allowed.
 */
public interface AudioFocusListener {

    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
