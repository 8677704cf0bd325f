/*
 * Persists a cache map on the IntentService worker thread and answers by broadcast, echoing
 * FILENAME so the sender can tell which save finished.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file named by FILENAME, then
 * broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev628627.app685498.extra.AUDIO_CACHE");
        // Starts as ERROR and becomes SAVED only after writeObject returns, so an exception on the
        // way is reported as a failure.
        String result = "ERROR";
        // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(cache.items);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Unlike the loader's reply, this one carries no map.
        Intent reply = new Intent("com.mivorio.dev628627.app685498.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
