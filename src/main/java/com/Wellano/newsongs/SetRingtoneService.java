/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, and always ends
 * with exactly one local broadcast. It reads the song, asset folder and sound type from extras
 * keyed with PREFIX. It then derives the target folder, file name and MIME type, creates the media
 * store row with an output stream for it, copies the song in and sets the default. An IOException
 * or RuntimeException at any step becomes ERROR carrying e.toString().
 */
package com.Wellano.newsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a song the default ringtone, notification sound or alarm sound: it copies the song, from
 * the assets under the playlist's folder or over HTTP, into the public folder for that sound on
 * external storage, in the media store flagged for that sound, and sets it as the default.
 * RINGTONE_SET or ERROR, with a message, is broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.Wellano.newsongs.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing AUDIO_ITEM leaves item null; the NullPointerException at its first use is
        // caught below and reported as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try
        {
            String directory = (type == RingtoneManager.TYPE_ALARM)? Environment.DIRECTORY_ALARMS:
                (type == RingtoneManager.TYPE_NOTIFICATION)? Environment.DIRECTORY_NOTIFICATIONS:
                Environment.DIRECTORY_RINGTONES;
            // The text after the last slash: for songs/a.mp3 it is a.mp3, and a uri with no slash
            // is used whole because lastIndexOf gives -1.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null)? mimeType: "audio/*");
            // Only the flag for the given type is true; a type outside the three leaves all three
            // false, while the file still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 on, the media store places the file in the folder it is given.
            // Before, the file is written there and then added; a song set before is replaced.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(table, values);
                out = (uri != null)? getContentResolver().openOutputStream(uri): null;
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?",
                    new String[] {file.getAbsolutePath()});
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(table, values);
            }
            // Both a row and a stream must exist before copying; a null from either ends in ERROR.
            if (uri == null || out == null)
                throw new IOException("Unable to add " + name + " to the media store");

            // A local song is read from assets, under folder when one is given: folder songs and
            // uri a.mp3 open songs/a.mp3.
            InputStream in = item.isRemote()? new URL(item.uri).openStream():
                getAssets().open((folder != null && folder.length() > 0)? folder + "/" + item.uri: item.uri);
            try
            {
                byte[] buffer = new byte[16384];
                // Copies in 16384-byte chunks until read returns -1.
                for (int count; (count = in.read(buffer)) != -1; )
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
                in.close();
            }

            // The default points at the new media store row, not at a file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }

        // A local receiver whose filter lacks CATEGORY_DEFAULT will not match these intents, since
        // every category on an intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
