/*
 * Sets up phone-side state for tests through Robolectric: content providers registered under an
 * authority, media-store entries with their bytes on disk, decoder metadata for video paths, and
 * the task list ActivityManager reports. Each helper writes into Robolectric's shared registry or
 * shadows, so its effect lasts for the rest of the test and reaches any app code that queries the
 * same authority, path or service.
 */
package com.obratra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.obratra.im.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * What the phone holds and reports besides the app, as tests set it: other apps' content providers, files in
 * its media store, what its decoder reads from a video, and the app's running task.
 */
public class Device {

    /**
     * A content provider of the phone's (its gallery, its phone book, a media store): a query answers the rows
     * given, in the columns given or else in those asked for (no rows given: no cursor); an insert is kept and
     * gets id 1.
     */
    public static class Provider extends ContentProvider {
        /**
         * Set by serve right after Robolectric creates the provider, not by onCreate.
         */
        private String[] columns;
        private Object[][] rows;
        /** The values last inserted. */
        public ContentValues inserted;

        /** Serves the rows under the authority from now on. */
        public static Provider serve(String authority, String[] columns, Object[]... rows) {
            // Robolectric creates the provider, calls onCreate and registers it for the authority,
            // so the app's resolver reaches it.
            Provider provider = Robolectric.setupContentProvider(Provider.class, authority);
            provider.columns = columns;
            // With no rows passed this is an empty array, not null.
            provider.rows = rows;
            return provider;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (rows.length == 0) return null;
            // Each row is added as given and must have as many values as the chosen column names.
            MatrixCursor cursor = new MatrixCursor(columns != null ? columns : projection);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert answers the same uri with /1 appended and replaces the values kept from
            // the one before.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type; delete and update below change nothing and report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A file in the media store's collection: its entry made with the columns' values, the bytes written where the entry's data says. */
    public static Uri file(Context context, Uri collection, byte[] bytes, Object... columnsAndValues) throws Exception {
        ContentValues values = new ContentValues();
        // Column names and values alternate: "title", "a" puts title=a.
        for (int i = 0; i < columnsAndValues.length; i += 2) values.putObject((String) columnsAndValues[i], columnsAndValues[i + 1]);
        // The insert goes to whichever provider serves the collection's authority.
        Uri uri = context.getContentResolver().insert(collection, values);
        // The file's location is read back from the entry's DATA column, so that provider must
        // supply a path there.
        try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            Path path = Paths.get(row.getString(0));
            // Parent directories are made first, since the path may point where nothing exists
            // yet.
            Files.createDirectories(path.getParent());
            Files.write(path, bytes);
        }
        return uri;
    }

    /** What the phone's decoder reads from the video at the path: width x height, 2 s long, a frame at 1 s. */
    public static void video(String path, int width, int height) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        // Duration is in milliseconds: 2000 is 2 s.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds: 1000000 is 1 s; the frame is a blank bitmap of the
        // video's size.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /** The app's task as Android lists it: the main screen at its base, a screen of that class on top (null: no task). */
    public static void running(Class<? extends Activity> top) {
        Context app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // A null class leaves the list empty, so ActivityManager reports no task at all.
        if (top != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = new ComponentName(app, MainActivity.class);
            task.topActivity = new ComponentName(app, top);
            tasks.add(task);
        }
        // Replaces whatever tasks an earlier call set.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }
}
