/*
 * Tests SetRingtoneService, which copies a track into shared media storage and sets it as a
 * default sound. A minimal content provider registered under MediaStore's authority stands in for
 * the media store. Each inserted row is backed by a real file in the public external directory its
 * RELATIVE_PATH names, and the shadow content resolver is wired to stream that file for the row's
 * URI. setAsSound builds the intent the screens send, runs onHandleIntent on the test thread, and
 * idles the main looper. The RINGTONE_SET or ERROR answer is then in answers, and RingtoneManager
 * shows which sound is the default.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for this service's broadcast actions and its intent extras.
     */
    private static final String PREFIX = "com.mivorio.dev413647.app964188.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers in arrival order, so a test that calls setAsSound twice reads the second answer at
     * index 1.
     */
    private final List<Intent> answers = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent);
        }
    };

    /**
     * The device's media store, as far as the service and RingtoneManager use it: rows by number,
     * each file in the shared folder its RELATIVE_PATH names.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row n is stored at index n − 1, since insert numbers rows from 1 by the list size after
         * adding.
         */
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the first insert returns the collection URI with /1 appended.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size()));
            // The file's location is taken from the inserted RELATIVE_PATH and DISPLAY_NAME, so
            // the path a test builds from the notifications directory and the file name finds the
            // same file.
            File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            dir.mkdirs();
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Streams opened on the returned row URI read and write that file. Each stream is
            // opened only when the resolver asks for it.
            resolver.registerOutputStreamSupplier(row, () -> open(() -> new FileOutputStream(file)));
            resolver.registerInputStreamSupplier(row, () -> open(() -> new FileInputStream(file)));
            return row;
        }

        /**
         * Suppliers cannot throw checked exceptions, so a failure to open the file is rethrown as
         * IllegalStateException.
         */
        private static <T> T open(Callable<T> stream) {
            try {
                return stream.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Turns the row URI back into an index: /1 reads rows[0]. It returns the MIME type
            // stored at insert.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Delete, query and update do nothing here. Only insert, streams and getType are
            // backed.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Reports external storage as mounted, so storage checks pass and the public directories
        // can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers the provider under MediaStore.AUTHORITY, so media store calls through the
        // content resolver reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
        // This filter adds no category, unlike the other test classes, and matches on the two
        // actions only.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                filter(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager persists between tests, so the receiver is removed to keep answers
        // from one test out of the next.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultNotificationSound() throws Exception {
        AudioItem track = new AudioItem("track_1.wav", "Tone 1", "", AudioItem.Type.ASSET);

        setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "RINGTONE_SET", answers.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        byte[] asset;
        // The asset is read from the AUDIO_FOLDER passed by setAsSound plus the item's file name.
        try (InputStream in = app.getAssets().open("Audio524033/playlist_0/track_1.wav")) {
            asset = new byte[in.available()];
            in.read(asset);
        }
        // Reading back through the default sound URI shows both that it was set and that the copy
        // has the asset's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            byte[] copy = new byte[asset.length];
            in.read(copy);
            assertArrayEquals(asset, copy);
        }
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        AudioItem live = new AudioItem("http://localhost/live", "Live", "", AudioItem.Type.STREAM);

        setAsSound(live, RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", answers.get(0).getAction());
        // The message is the unable_to_set_live_stream text formatted with the alarm sound's name,
        // so the type of sound being set appears in it.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                answers.get(0).getStringExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aSourceThatCannotBeOpenedLeavesTheSoundSetBefore() throws Exception {
        // Port 0 picks a free port. The first setAsSound downloads file.mp3 from this stub.
        ShoutcastStub server = new ShoutcastStub(0);
        AudioItem remote = new AudioItem("http://127.0.0.1:" + server.getPort() + "/file.mp3", "Remote file", "", AudioItem.Type.REMOTE);
        setAsSound(remote, RingtoneManager.TYPE_NOTIFICATION);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The media row for file.mp3, resolved to the notifications directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "file.mp3");
        // With the stub stopped, the second attempt cannot open the source.
        server.stop();

        setAsSound(remote, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "ERROR", answers.get(1).getAction());
        // The failed attempt leaves the default notification URI as it was.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The file from the first attempt still holds the stub's bytes, so the failure neither
        // truncated nor replaced it.
        assertArrayEquals(ShoutcastStub.mp3File(), Files.readAllBytes(file.toPath()));
    }

    /** What the screens start, run as the system would. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // The folder where asset tracks are looked up.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio524033/playlist_0");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the work is finished when it
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers the broadcast the service sent, so answers is filled
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
