/*
 * Wraps AudioManager focus requests for the music stream and turns focus changes into calls on an
 * AudioFocusListener. requestFocus registers this object as the change listener, so later focus
 * changes arrive at onAudioFocusChange.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper
        implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusListener focusListener;

    public AudioFocusHelper(Context ctx, AudioFocusListener focusListener) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = focusListener;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus(int durationHint) {
        // durationHint is passed through as the focus-gain type; only AUDIOFOCUS_REQUEST_GRANTED
        // counts as success.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC,
                durationHint);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusListener != null) {
            // Permanent and transient losses both report false and only the can-duck loss reports
            // true; other codes, and every code when the listener is null, are ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusListener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusListener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusListener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // loss where ducking is allowed
                    focusListener.onFocusLost(true);
                    break;
                default:
                    break;
            }
        }
    }

}
