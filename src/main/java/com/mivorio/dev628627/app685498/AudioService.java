package com.mivorio.dev628627.app685498;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now only its playback states, which a playlist records.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
