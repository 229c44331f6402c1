package com.mivorio.dev413647.app964188;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies AUDIO_ITEM (an asset of AUDIO_FOLDER, or a remote file) to the shared storage
 * folder of that kind of sound, adds it to the media store as that kind and makes it the default.
 * Answers RINGTONE_SET, or ERROR with ERROR_MESSAGE, through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev413647.app964188.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            setAsSound(item, folder, type);
        } catch (Exception e) {
            broadcast.setAction(PREFIX + "ERROR");
            broadcast.putExtra("com.mivorio.dev413647.app964188.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setAsSound(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        String isColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            isColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            isColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeName = R.string.alarm_sound;
        }
        if (item.type.isLiveStream()) {
            throw new IOException(getString(R.string.unable_to_set_live_stream, getString(typeName)));
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, getString(typeName)));
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(isColumn, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The source is opened first: one that cannot be read leaves the sound set before as it was
        InputStream in = item.isAsset()
                ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        Uri uri = null;
        OutputStream out;
        // A copy set before is replaced
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            resolver.delete(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] {name, directory + "/"});
            uri = resolver.insert(collection, values);
            out = resolver.openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            out = new FileOutputStream(file);
        }

        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A failed copy leaves no row or file of its own
            if (uri != null) {
                resolver.delete(uri, null, null);
            } else {
                new File(values.getAsString(MediaStore.MediaColumns.DATA)).delete();
            }
            throw e;
        } finally {
            in.close();
            out.close();
        }
        if (uri == null) {
            uri = resolver.insert(collection, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
