/*
 * IntentService that handles one request at a time on its worker thread. It reads the item, asset
 * folder and ringtone type extras, builds a MediaStore record, writes the audio bytes into it and
 * makes it the system default. Each request that finishes or fails with an I/O or permission error
 * ends in exactly one local broadcast: RINGTONE_SET on success, ERROR otherwise. A missing item or
 * a live stream goes straight to ERROR.
 */
package com.SoldeDex.andapps16;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4):
 * copies its file (the download, an asset, a local file, or else from its URI) into MediaStore, in
 * the public folder of that kind, and sets it. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra key and of both broadcast actions. Senders and receivers must build
     * the same strings, as AudioServiceTest does.
     */
    private static final String PREFIX = "com.SoldeDex.andapps16.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below succeeds, so an early exit or a caught exception
        // broadcasts ERROR.
        String result = "ERROR";
        if (item != null && !item.isLiveStream()) {
            // Only TYPE_ALARM and TYPE_NOTIFICATION pick other folders; any other type value lands
            // in Ringtones.
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The path the audio cache uses for this URI. It is read below only when a file
            // already exists there.
            final File download = new File(new AudioCacheMap(null).makeFilePath(item.uri));
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.toString());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of these flags is true; for any other type all
            // three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            try {
                // From Android 10 on MediaStore places the file itself; before, it records a path.
                final Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // Before Q the public folder may not exist yet. The mkdirs result is ignored,
                    // and a failure shows up later as an IOException when the FileOutputStream
                    // opens.
                    target.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }
                // A refused insert is turned into an IOException so it takes the same ERROR path
                // as a failed copy.
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // Sources are tried in order: an asset, under folder when one is given; a local
                // file path; a finished cached download; otherwise a network read of the URI. Both
                // streams close even when the copy fails.
                try (InputStream in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                        : item.isLocalFile() ? new FileInputStream(item.uri)
                        : download.isFile() ? new FileInputStream(download) : new URL(item.uri).openStream();
                     OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target)) {
                    final byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the source, and each pass writes only the n
                    // bytes actually read.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                // Reached only after the copy has completed, so the default sound is never
                // switched to a record whose bytes were not fully written.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        // The default category lets receivers whose filters list that category match the
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
