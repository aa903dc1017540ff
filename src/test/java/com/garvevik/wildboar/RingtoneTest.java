/*
 * Tests setting a row's bundled clip as ringtone, notification or alarm sound from the row's
 * long-press menu, including the permission requests and refusals around it. A content provider
 * registered under the "media" authority keeps inserted files as rows of an in-memory SQLite
 * table, so the test can query what was stored. choose() long-presses a row and clicks an entry,
 * Host.runStartedServices runs the started service, and assertSet checks the copied file, the
 * media store row, the type's default sound URI and the last broadcast caught by the receiver
 * registered in setUp. Job 0, 1 and 2 index ENTRIES, FOLDERS and FLAGS alike, as ringtone,
 * notification and alarm.
 */
package com.garvevik.wildboar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    private static final String[] FOLDERS = {"Ringtones", "Notifications", "Alarms"};
    private static final String[] FLAGS = {"is_ringtone", "is_notification", "is_alarm"};

    /** The system's media store: one row per file. */
    public static class MediaStore extends ContentProvider {
        /**
         * An in-memory database, since create(null) opens one without a file. It is rebuilt each
         * time the provider is created.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column order _id, _data, title matches indexes 1 and 2 read in assertSet. _data is
            // UNIQUE, so inserting a file path that is still present fails in insertOrThrow.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data UNIQUE, title, mime_type, "
                    + String.join(",", FLAGS) + ")");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given URI, giving the content URI that query later
            // reads back by its last segment.
            return Uri.withAppendedPath(uri, "" + db.insertOrThrow("audio", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Ignores the given selection and looks the row up only by the id in the URI's last
            // path segment.
            return db.query("audio", columns, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return db.delete("audio", where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public String getType(Uri uri) { return null; }
    }

    private Audio73171 activity;
    private ShadowApplication app;
    /**
     * Broadcasts from the service in arrival order. assertSet reads the last one and the error
     * test reads the first.
     */
    private final List<Intent> results = new ArrayList<Intent>();

    @Before
    public void setUp() {
        Audio73171_PlaylistManager.setCurrentPlaylist(null);
        // Mounted storage gives the clip a public folder to be copied to. eachRefusalShowsItsToast
        // switches it off and on again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStore.class, "media");
        activity = Host.startScreen().get();
        app = shadowOf(activity.getApplication());
        // Storage is granted by default, and the storage test denies it again before each round.
        app.grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter("com.garvevik.wildboar.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.garvevik.wildboar.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void ringtone() throws Exception {
        setFromMenu(0);
    }

    @Test
    public void notificationSound() throws Exception {
        setFromMenu(1);
    }

    @Test
    public void alarmSound() throws Exception {
        setFromMenu(2);
    }

    /** Sets row n as sound type n twice: the second time replaces the first. */
    private void setFromMenu(int job) throws Exception {
        // The second pass sets the same row and type over the first. assertSet checks only the
        // final state.
        for (int i = 0; i < 2; i++) {
            choose(job, job);
            Host.runStartedServices();
        }
        assertSet(job, job);
    }

    @Test
    public void withoutWriteSettingsItIsAskedForThenTheSaveRetried() throws Exception {
        // With the WRITE_SETTINGS op errored, the screen asks before it can change a default
        // sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 1);
        answer(R.string.write_settings_permission_request);
        // The question leads to the system's write-settings screen, started for a result with
        // request code 50.
        var asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
        assertEquals(50, asked.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // -1 is Activity.RESULT_OK. The op is allowed again before the result arrives, so the
        // retried save succeeds.
        shadowOf(activity).receiveResult(asked.intent, -1, null);
        Host.runStartedServices();
        assertSet(1, 1);
    }

    @Test
    public void withoutStorageItIsAskedForThenTheSaveCompleted() throws Exception {
        for (int job = 0; job < 3; job++) {
            app.denyPermissions(STORAGE);
            // Rows 2, 1 and 0 pair with jobs 0, 1 and 2, so each round uses a different row and
            // type. The request code is job + 1, giving 1, 2 and 3.
            choose(2 - job, job);
            assertEquals(job + 1, shadowOf(activity).getLastRequestedPermission().requestCode);
            // 0 is PackageManager.PERMISSION_GRANTED.
            answerPermission(0);
            Host.runStartedServices();
            assertSet(2 - job, job);
        }
        // With the rationale due, it is shown first; a refusal sets nothing.
        app.denyPermissions(STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, 1);
        answer(R.string.file_save_permission_request);
        // Job 1 gives request code 2, the same as without the rationale.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, after which no service is started.
        answerPermission(-1);
        assertNull(app.getNextStartedService());
    }

    @Test
    public void eachRefusalShowsItsToast() throws Exception {
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).itemAt(0).streamType = AudioItem.StreamType.LIVE;
        choose(0, 2);
        assertEquals("A live stream cannot be set as alarm sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, 1);
        assertEquals("No external storage: unable to set the notification sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone the menu has no ringtone entry, and a ringtone choice is refused.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The entries are read from row 1's long-press menu, which lacks the ringtone entry once
        // the phone type is none.
        assertFalse(entries(1).contains(ENTRIES[0]));
        // Selecting the context item directly, group 1 on row 1, bypasses the menu and still gets
        // the ringtone refusal.
        activity.onContextItemSelected(menuItem(1, 1));
        assertEquals("This device has no phone: unable to set a ringtone", toast());
        activity.onContextItemSelected(menuItem(2, 3));
        assertEquals("Could not get the selected item", toast());
        ReflectionHelpers.setField(activity, "playlist", null);
        activity.onContextItemSelected(menuItem(3, 0));
        assertEquals("No playlist", toast());
        // Five toasts: live stream, no storage, no phone, no item, no playlist. The long-press at
        // entries(1) adds none.
        assertEquals(5, ShadowToast.shownToastCount());
        Host.runStartedServices();
        // None of the refusals started a service that sent a broadcast.
        assertTrue(results.isEmpty());
    }

    @Test
    public void aClipThatCannotBeReadIsAnError() throws Exception {
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).itemAt(1).url = "/missing/snort.wav";
        choose(1, 1);
        Host.runStartedServices();
        assertEquals("com.garvevik.wildboar.SetRingtoneService.ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra("com.garvevik.wildboar.extra.ERROR_MESSAGE").contains("/missing/snort.wav"));
        // 2 is RingtoneManager.TYPE_NOTIFICATION, whose default was never set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, 2));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static RoboMenuItem menuItem(int group, int row) {
        // The item id carries the row and the group id carries the menu action, as the screen's
        // context handler reads them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void writeSettings(int mode) {
        // Sets the op for this app's own uid and package, which is the pair the screen's check
        // reads.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** Long-presses a row: the entries of the menu it shows. */
    private List<String> entries(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        Host.idle();
        // The long-press shows its entries as the list of the latest AlertDialog.
        ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getItem(i).toString());
        }
        return entries;
    }

    private void choose(int row, int job) {
        // The entry's position can differ from job, since the ringtone entry is absent without a
        // phone. A missing entry fails the assertion.
        int index = entries(row).indexOf(ENTRIES[job]);
        assertTrue(index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Host.idle();
    }

    /** Checks the screen's question and says OK. */
    private void answer(int question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(question), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Answers the system's storage permission screen; the framework hands the answer back. */
    private void answerPermission(int result) {
        var asked = shadowOf(activity).getNextStartedActivityForResult();
        if (result == 0) {
            // Granting before the result is delivered makes the screen's later permission check
            // agree with a result of 0.
            app.grantPermissions(STORAGE);
        }
        // The two extras are the names and results that Activity reads when it dispatches a
        // permission request's outcome.
        shadowOf(activity).receiveResult(asked.intent, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        Host.idle();
    }

    /** The row's clip is in the type's folder, in the media store and the type's default. */
    private void assertSet(int row, int job) throws Exception {
        String clip = activity.getResources().getStringArray(R.array.Audio73171_track_files)[row];
        // For example, job 1 on row 1 expects the row's clip file inside the external
        // "Notifications" folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(FOLDERS[job]), clip);
        // The copied file must match the bundled asset byte for byte.
        assertArrayEquals(activity.getAssets().open(clip).readAllBytes(), Files.readAllBytes(file.toPath()));
        // 1 << job gives 1, 2 and 4, which are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION
        // and TYPE_ALARM.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, 1 << job);
        try (Cursor entry = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(file.getAbsolutePath(), entry.getString(1));
            assertEquals(activity.getResources().getStringArray(R.array.Audio73171_track_titles)[row], entry.getString(2));
            for (int i = 0; i < 3; i++) {
                // Only the job's own flag is 1, and the other two are 0.
                assertEquals(FLAGS[i], i == job ? 1 : 0, entry.getInt(entry.getColumnIndex(FLAGS[i])));
            }
        }
        assertEquals("com.garvevik.wildboar.SetRingtoneService.RINGTONE_SET", results.get(results.size() - 1).getAction());
    }
}
