/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras, copy writes the sound into shared storage and returns its MediaStore uri, and only
 * then is it made the default. Exactly one broadcast goes out per request and it carries only the
 * action, so receivers learn the outcome but not which item it was.
 */
package com.mivorio.dev628627.app685498;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode as the ringtone (type 1), notification sound (2) or alarm sound (4): copies it
 * from its asset folder, its local file or its URL into the matching public folder, registers the
 * copy with the MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET
 * when done and ERROR when not; a live stream is refused.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev628627.app685498.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type extra is treated as a ringtone.
        int type = intent.getIntExtra("com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.mivorio.dev628627.app685498.SetRingtoneService.ERROR";
        // A missing item or a live stream skips the copy and leaves the action at ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                // The default changes only after copy has written every byte; an IOException from
                // any step leaves the old default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
                action = "com.mivorio.dev628627.app685498.SetRingtoneService.RINGTONE_SET";
            } catch (IOException e) {
                // Reported as ERROR below.
            }
        }
        sendBroadcast(new Intent(action));
    }

    /**
     * Adds the episode to the MediaStore as a sound of the given type in Ringtones, Notifications
     * or Alarms, copies it there and returns its MediaStore uri.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Type 2 goes to Notifications and 4 to Alarms; any other value, 1 included, goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the source's last path segment as its file name, so sounds/bell.mp3 is
        // stored as bell.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in;
        // Assets are looked up under the folder extra. A file: uri becomes a plain path, another
        // local uri is used as a path as it is, and anything else is fetched over the network.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        } else {
            in = DownloadUtils.openConnection(item.uri, null, null, 30000, 60000).getInputStream();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // All three flags come from the same type, so for 1, 2 or 4 exactly one of them is true,
        // and for any other value none is.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the MediaStore places the file and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The input stream is already open here, so it is closed before the failure is thrown.
            if (uri == null) {
                in.close();
                throw new IOException("MediaStore insert failed");
            }
            out = getContentResolver().openOutputStream(uri);
        } else {
            // Before API 29 the file is written by path: the folder is made if missing, and the
            // row with the absolute path in DATA is inserted before the bytes are written.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = new FileOutputStream(file);
        }
        // Copies in 8 KB chunks and closes both streams even when a read or write throws.
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return uri;
    }
}
