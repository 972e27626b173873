package com.Wellano.newsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * external storage, adds it to the media store flagged for that sound and sets it as the default.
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
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try
        {
            String directory = (type == RingtoneManager.TYPE_ALARM)? Environment.DIRECTORY_ALARMS:
                (type == RingtoneManager.TYPE_NOTIFICATION)? Environment.DIRECTORY_NOTIFICATIONS:
                Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));

            InputStream in = item.isRemote()? new URL(item.uri).openStream():
                getAssets().open((folder != null && folder.length() > 0)? folder + "/" + item.uri: item.uri);
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; )
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
                in.close();
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null)? mimeType: "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A song set before has a row already; it is replaced.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?",
                new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null)
                throw new IOException("Unable to add " + file + " to the media store");

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
