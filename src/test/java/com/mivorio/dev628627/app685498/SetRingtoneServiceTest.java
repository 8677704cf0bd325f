/*
 * Tests SetRingtoneService by calling its onHandleIntent directly on the intent the screens send,
 * then reading the action of the last broadcast the app sent. A bundled asset ends up as the
 * actual default alarm sound, as a copy the same length as the asset. An item of type STREAM
 * yields the ERROR action and leaves the ringtone unset.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys and the broadcast actions all share this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev628627.app685498.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service's work for item as the screens start it, and returns its broadcast action. */
    private String setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Podcast26910")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the service's work and broadcast are done
        // before the broadcasts are read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts; earlier ones stay in the list.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void setsABundledEpisodeAsTheAlarmSound() throws IOException {
        AudioItem item = new AudioItem();
        item.title = "Episode 1";
        item.uri = "episode1.wav";
        assertEquals(PREFIX + "RINGTONE_SET", setRingtone(item, RingtoneManager.TYPE_ALARM));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        InputStream copy = app.getContentResolver().openInputStream(alarm);
        InputStream asset = app.getAssets().open("Podcast26910/episode1.wav");
        // This compares the byte counts the two streams report, so any copy of the same length
        // passes.
        assertEquals(asset.available(), copy.available());
        copy.close();
        asset.close();
    }

    @Test
    public void refusesALiveStream() {
        AudioItem item = new AudioItem();
        item.uri = "http://localhost/stream";
        item.type = AudioItem.TrackType.STREAM;
        assertEquals(PREFIX + "ERROR", setRingtone(item, RingtoneManager.TYPE_RINGTONE));
        // A null URI shows the service reported the error without setting a ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
