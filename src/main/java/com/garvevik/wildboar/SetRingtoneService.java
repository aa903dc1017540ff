package com.garvevik.wildboar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a clip the phone's ringtone, notification sound or alarm sound: the clip is copied into
 * the shared folder for its type, added to the media store and made the type's default. The result
 * is the local broadcast RINGTONE_SET, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garvevik.wildboar.SetRingtoneService";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + ".ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvevik.wildboar.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). An
     * item whose url is local is an asset under the folder (the url alone when the folder is null);
     * any other url is read as a file path.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // With no type extra the clip becomes the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Any type other than notification or alarm, the default included, goes into the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked: mkdirs also returns false when the folder already exists.
            // A folder that cannot be made fails at the FileOutputStream below.
            dir.mkdirs();
            File file = new File(dir, AudioItem.fileNameOf(item.url));
            // Only local items come from the assets. Any other url is opened as a path on the file
            // system.
            InputStream in = item.isLocal()
                    ? getAssets().open(folder != null ? folder + "/" + item.url : item.url)
                    : new FileInputStream(item.url);
            try {
                // The target is opened only after the source, so a source that cannot be opened
                // leaves no empty file behind. An earlier copy under the same name is overwritten.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName gives null for an extension it does not know, and the entry
            // is then stored with a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
            // Exactly one of the three flags is true for the three known types. For any other type
            // none is set.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri storeUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // An earlier entry for the same file is removed first, since the store keeps one
            // entry per path.
            getContentResolver().delete(storeUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(storeUri, values);
            // insert answers null when the store refuses the entry. That is turned into an
            // exception so it reaches the ERROR broadcast.
            if (uri == null) {
                throw new IOException("Unable to add " + path + " to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            // Every failure ends here. A missing item extra gives a NullPointerException at
            // item.url. The message is the exception's toString, class name included.
            result.setAction(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Each intent gets exactly one broadcast, on success or on failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
