/*
 * Loads a saved cache map in the background: it deserialises the file on the IntentService worker
 * thread and reports the result by broadcast. It echoes FILENAME so that listeners can match the
 * reply to their request.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads an AudioCacheMap from the app's private file named by FILENAME and broadcasts LOADED with
 * it in AUDIO_CACHE; a file not written yet gives an empty map. An unreadable file broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev628627.app685498.extra.FILENAME");
        // Starts empty, so a missing file and a failed read both send a map with no items.
        AudioCacheMap cache = new AudioCacheMap();
        String result = "LOADED";
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            // The file holds the HashMap written by AudioCacheSaver; the cast is unchecked, so the
            // types of the entries are not verified here.
            cache.items = (HashMap<String, CacheItem>) in.readObject();
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet.
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in LOADED or ERROR, and the map goes along in both cases.
        Intent reply = new Intent("com.mivorio.dev628627.app685498.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev628627.app685498.extra.FILENAME", fileName);
        reply.putExtra("com.mivorio.dev628627.app685498.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
