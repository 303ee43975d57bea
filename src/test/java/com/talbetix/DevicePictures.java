package com.talbetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The device's camera and gallery: the camera writes a photo to the file the app's request names
 * and answers OK; the gallery (media store) serves a picture under a content://media Uri with its
 * orientation and file path columns, and opens it for reading. Another app's provider, also
 * offered by the chooser, answers no query about its pictures.
 */
public class DevicePictures extends ContentProvider {

    private static File picture;

    /** A small JPEG photo of one colour. */
    public static File photo(File file, int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Answers the app's pending camera request with a photo of one colour; returns the file. */
    public static File takePhoto(Activity activity, int colour) throws IOException {
        Intent request = request(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        File file = photo(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), colour);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        return file;
    }

    /** Puts the picture in the gallery and returns its content Uri. */
    public static Uri addToGallery(File file) {
        picture = file;
        Robolectric.setupContentProvider(DevicePictures.class, MediaStore.AUTHORITY);
        Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** Answers the app's pending gallery request with the picture. */
    public static void pickFromGallery(Activity activity, File file) {
        Intent request = request(activity, Intent.ACTION_CHOOSER);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(addToGallery(file)));
    }

    /** Answers the app's pending gallery request with a picture from another app's provider. */
    public static void pickFromOtherApp(Activity activity) {
        Intent request = request(activity, Intent.ACTION_CHOOSER);
        Robolectric.setupContentProvider(DevicePictures.class, "com.example.pictures");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.pictures/1")));
    }

    /** The app's next open request for a result with this action (other starts are passed over). */
    private static Intent request(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        throw new AssertionError("the app asked for no " + action);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? picture.getAbsolutePath() : (Object) 0;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
