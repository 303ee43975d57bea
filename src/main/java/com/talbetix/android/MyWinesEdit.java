/*
 * Lets the user edit one saved wine. onCreate reads a row id and a "mywines" flag from the
 * starting intent, binds the form views and fills them from MyWinesDatabase through loadWineData.
 * The label picture can be replaced by a camera shot or a gallery pick. Each path first goes
 * through the permission helpers, then returns through onActivityResult, which records the file in
 * imagePath and shows it. The floating action button collects the form into ContentValues and
 * writes them on a background SaveWineTask. When the network and a bridge token are present, it
 * also posts the same fields through UploadRatingTask, and a successful save returns to
 * TalbeTixViewManager.
 */
package com.talbetix.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.picasso.Picasso;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.storage.PicturesStorageLocation;
import com.talbetix.android.storage.StorageLocation;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyWinesEdit extends BaseActivity {

    /**
     * Static, so one value is shared by every instance of the screen; onCreate overwrites it from
     * the "_id" extra, where 0 means no row id was given.
     */
    private static int wineId;
    /**
     * Static; set from the "mywines" extra in onCreate and false when that extra is absent, as it
     * is for launch.
     */
    private static boolean fromMyWines;
    /**
     * Static brand key; loadWineData looks the row up by it when wineId is 0, then replaces it
     * with the row's brandid column so the save writes it back.
     */
    private static String brandId;

    private FrameLayout rootLayout;
    private CoordinatorLayout coordinatorLayout;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private FloatingActionButton fab;

    private Activity hostActivity;
    private Context appContext;

    private TalbeTixApplication app;

    private EditText titleEdit;
    private EditText vintageEdit;
    private EditText priceEdit;
    private EditText notesEdit;
    private RatingBar ratingBar;

    private ImageView wineImage;
    private ImageButton favoriteButton;
    private ImageButton wishlistButton;

    /**
     * Image reference read from the row's brandimg column; it may be an http(s) URL or a local
     * file path, and loadWineData picks the loader by that test.
     */
    private String imageUrl;
    /**
     * Local file picked or captured on this screen; at save time a non-empty imagePath takes
     * priority over imageUrl.
     */
    private String imagePath;
    /**
     * entryId and timestamp are carried from the loaded row unchanged and written back, as empty
     * strings when null.
     */
    private String entryId;
    private String timestamp;
    /**
     * favorite and wishlist mirror the two toggle buttons; the click handlers flip them and only
     * the save button persists them.
     */
    private boolean favorite;
    private boolean wishlist;

    /**
     * Thumbnail size passed to every Picasso resize call; onCreate sets both dimensions from the
     * same dp_102 resource, so the thumbnail is square.
     */
    private int thumbWidth;
    private int thumbHeight;

    private MyWinesDatabase wineDatabase;
    private StorageLocation storageDirProvider = null;
    private Intent pendingIntent = null;

    /**
     * Starts the editor for one row id. Only "_id" is set, so fromMyWines is false in the new
     * screen, and loadWineData then skips an empty brandimg value.
     */
    public static void launch(Activity activity, int id) {
        Intent launchIntent = new Intent(activity, MyWinesEdit.class);
        launchIntent.putExtra("_id", id);
        activity.startActivity(launchIntent);
    }

    /**
     * Posts the form to the save-wine URL off the main thread. An IOException is printed and
     * dropped, and nothing is reported back to the UI.
     */
    private class UploadRatingTask extends AsyncTask<FormEncodingBuilder, Void, Void> {

        @Override
        protected Void doInBackground(FormEncodingBuilder... params) {
            try {
                FormEncodingBuilder ratingBodyObj = params[0];
                new HttpUtils().postRequest(ApiUrls.getSaveWineGeoUrl(app), ratingBodyObj);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Updates the row off the main thread. The result is the saved brand title on success and null
     * on failure.
     */
    private class SaveWineTask extends AsyncTask<ContentValues, Void, String> {

        /**
         * The view the success snackbar attaches to; the save button passes itself in.
         */
        final View anchorView;

        public SaveWineTask(View v) {
            anchorView = v;
        }

        @Override
        protected String doInBackground(ContentValues... params) {
            String result = null;
            ContentValues values = params[0];

            // updateWine reports success as a boolean; only then is the title returned for the
            // snackbar text.
            if (wineDatabase.updateWine(values)) {
                result = values.getAsString("brandtitle");
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            onSaveFinished(result);
        }

        /**
         * A null result means the update failed, so nothing is shown and the screen stays open.
         * Any exception from the snackbar or the navigation is swallowed.
         */
        protected void onSaveFinished(String result) {
            if (result != null) {
                try {
                    Snackbar.make(anchorView, result + getString(R.string.wine_updated), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // CLEAR_TOP with SINGLE_TOP returns to an existing TalbeTixViewManager
                    // instead of stacking a new one, dropping everything above it; the action
                    // tells it to show My Wines.
                    Intent i = new Intent(MyWinesEdit.this, TalbeTixViewManager.class);
                    i.setAction("OPEN_MYWINES");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    MyWinesEdit.this.finish();
                } catch (Exception e) { // NOSONAR
                }
            }
        }
    }

    /**
     * Broadcasts a media-scan request for the file so gallery apps index the new photo.
     */
    private void scanFile(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Asks for at most one missing permission per call and then returns; captureImage runs only
     * once both camera and storage write access are held.
     */
    private void requestCameraAndCapture() {
        // Request code 1 ties the camera permission result to the case handled in
        // onRequestPermissionsResult. The photo is written to external storage, so write access
        // is asked for before the camera starts.
        if (ActivityCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else if (ActivityCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            captureImage();
        }
    }

    private void requestCameraPermission() {
        // When the system says a rationale is due, an indefinite snackbar explains why, and the
        // request goes out only when the user taps OK. Otherwise it is requested at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, Manifest.permission.CAMERA)) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.camera_permission_needed),
                    Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.WHITE)
                    .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Storage write access is the only permission that gates a gallery pick.
     */
    private void openGallery() {
        if (ActivityCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            pickFromGallery();
        }
    }

    private void requestStoragePermission() {
        // Same rationale pattern as the camera request, with request code 2.
        if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.storage_write_permission_needed),
                    Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.WHITE)
                    .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * If the capture file cannot be created, the camera is not launched, and imagePath keeps its
     * earlier value.
     */
    private void captureImage() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File file = prepareCaptureFile();
            imagePath = file.getAbsolutePath();
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Request code 1 is the camera case in onActivityResult. EXTRA_OUTPUT makes the camera app
        // write the full-size photo to the file whose path is already held in imagePath.
        startActivityForResult(captureIntent, 1);
    }

    /**
     * Request code 2 is the gallery case in onActivityResult, where the returned content Uri is
     * resolved to a file path.
     */
    private void pickFromGallery() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(galleryIntent, 2);
    }

    /**
     * Stores the path in imagePath before the camera runs, so refreshCapturedImage can find the
     * file when the result comes back.
     */
    private File prepareCaptureFile() throws IOException {
        File file = createTempImageFile();
        imagePath = file.getAbsolutePath();
        return file;
    }

    /**
     * Returns null when external storage is not mounted, when the location resolver gives null, or
     * when the directory could not be made and does not exist.
     */
    private File getAlbumDirectory() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDirProvider = new PicturesStorageLocation();
            storageDir = storageDirProvider.resolve(getAlbumName());

            if (storageDir != null) {
                // mkdirs returns false for a directory that already exists, so the exists check
                // keeps an existing album instead of discarding it.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        storageDir = null;
                    }
                }
            }
        }
        return storageDir;
    }

    /**
     * The name is "IMG_" plus a yyyyMMdd_HHmmss stamp and an underscore. createTempFile adds a
     * unique part before ".jpg", so two shots in the same second get different files. A null
     * albumDir makes createTempFile use the default temporary directory.
     */
    private File createTempImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File albumDir = getAlbumDirectory();
        return File.createTempFile(imageFileName, ".jpg", albumDir);
    }


    private String getAlbumName() {
        return getString(R.string.album_name);
    }

    /**
     * Does nothing when no capture path was recorded.
     */
    private void refreshCapturedImage() {
        if (imagePath != null) {
            displayImage();
            scanFile(imagePath);
        }
    }

    /**
     * Decodes the photo in two passes: bounds only, then a subsampled bitmap sized to the
     * ImageView's layout params. For example, a 3264x2448 photo in a 300x300 view gives
     * min(3264/300, 2448/300) = min(10, 8) = 8, so the decode yields about 408x306 pixels.
     */
    private void displayImage() {

        // The Widget's width
        int targetW = wineImage.getLayoutParams().width;

        // The Widget's height
        int targetH = wineImage.getLayoutParams().height;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true; // Make this true to get dimensions

        // With inJustDecodeBounds set, this call fills outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.decodeFile(imagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        // When both layout params are 0 or negative (MATCH_PARENT is -1, WRAP_CONTENT is -2),
        // scaleFactor stays 1 and the image is decoded at full size.
        if (targetW > 0 || targetH > 0) {
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        // Set bitmap options to scale the image decode target
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;

        // Make this true to enable the purgeable flag
        bmOptions.inPurgeable = true;

        // Decode the JPEG file into a Bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

        // Set the Bitmap into the ImageView
        wineImage.setImageBitmap(bitmap);
        wineImage.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the form from the row chosen by wineId, or by brandId when wineId is 0. With neither,
     * only the image is shown. onCreate opens the database before calling this and closes it
     * after.
     */
    private void loadWineData() {

        Cursor c;

        if (wineId != 0 || brandId != null) {
            if (wineId != 0) {
                c = MyWinesDatabase.queryById(wineId);
            } else {
                c = MyWinesDatabase.queryByBrandId(brandId);
            }

            if (c != null) {
                // An empty cursor leaves the form blank but still reaches the close below.
                if (c.getCount() > 0) {

                    c.moveToFirst();

                    // These three values are not shown on screen; they are kept so the save button
                    // can write them back.
                    brandId = c.getString(c.getColumnIndexOrThrow("brandid"));
                    entryId = c.getString(c.getColumnIndexOrThrow("entryid"));
                    timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));

                    titleEdit.setText(WineSearchUtils
                            .decodeHtml(c.getString(c
                                    .getColumnIndexOrThrow("brandtitle")), true));

                    vintageEdit
                            .setHint(Html.fromHtml(getString(R.string.vintage_hint)));
                    priceEdit.setHint(Html.fromHtml(getString(R.string.price_hint)));

                    vintageEdit.setText(c.getString(c
                            .getColumnIndexOrThrow("brandvintage")));

                    String price = WineSearchUtils.formatCurrency(c
                            .getString(c.getColumnIndexOrThrow("brandprice")));

                    priceEdit.setText(price);

                    // A null tasting note shows the hint instead of empty text.
                    if (c.getString(c.getColumnIndexOrThrow("tastingnotes")) == null) {
                        notesEdit.setHint(Html.fromHtml(getString(R.string.note_hint)));
                    } else {
                        notesEdit.setText(c.getString(c
                                .getColumnIndexOrThrow("tastingnotes")));
                    }

                    ratingBar.setRating(c.getFloat(c
                            .getColumnIndexOrThrow("winerank")));

                    // Flags are stored as integers, and only 1 counts as set.
                    if (c.getInt(c.getColumnIndexOrThrow("favorite")) == 1) {
                        favoriteButton
                                .setImageResource(R.drawable.button_favorite_wine_active);
                        favorite = true;
                    } else {
                        favoriteButton
                                .setImageResource(R.drawable.button_favorite_wine_inactive);
                        favorite = false;
                    }

                    if (c.getInt(c.getColumnIndexOrThrow("wishlist")) == 1) {
                        wishlistButton
                                .setImageResource(R.drawable.button_wish_list_wine_active);
                        wishlist = true;
                    } else {
                        wishlistButton
                                .setImageResource(R.drawable.button_wish_list_wine_inactive);
                        wishlist = false;
                    }

                    imageUrl = c.getString(c.getColumnIndex("brandimg"));

                    // From My Wines, a picture chosen on this screen that differs from the stored
                    // value replaces it. Otherwise imagePath takes the stored value, so a save
                    // writes it back unchanged.
                    if (fromMyWines) {
                        if (imagePath != null && !imagePath.equals(imageUrl)) {
                            imageUrl = imagePath;
                        } else {
                            imagePath = imageUrl;
                        }
                        if (imageUrl.contains("http://")
                                || imageUrl.contains("https://")) {
                            try {
                                Picasso.with(appContext)
                                        .load(imageUrl)
                                        .resize(thumbWidth, thumbHeight).centerCrop()
                                        .into(wineImage);
                            } catch (Exception e) { // NOSONAR
                            }
                        } else {
                            try {
                                Picasso.with(appContext).load(new File(imageUrl))
                                        .resize(thumbWidth, thumbHeight).centerCrop()
                                        .into(wineImage);
                            } catch (Exception e) { // NOSONAR
                            }
                        }
                    } else { // !fromMyWines

                        // Outside My Wines the image is loaded only when brandimg is non-empty.
                        if (imageUrl != null && imageUrl.length() > 0) {
                            if (imageUrl.contains("http://")
                                    || imageUrl.contains("https://")) {
                                try {
                                    Picasso.with(appContext).load(imageUrl)
                                            .resize(thumbWidth, thumbHeight).centerCrop()
                                            .into(wineImage);
                                } catch (Exception e) { // NOSONAR
                                }
                            } else {
                                try {
                                    Picasso.with(appContext).load(new File(imageUrl))
                                            .resize(thumbWidth, thumbHeight).centerCrop()
                                            .into(wineImage);
                                } catch (Exception e) { // NOSONAR
                                }
                            }
                        }
                    }
                }
                c.close();
            }
        } else {
            // With no row to load, a picture chosen on this screen becomes the one shown.
            if (imagePath != null) {
                if (!imagePath.equals(imageUrl)) {
                    imageUrl = imagePath;
                }
            }
            if (imageUrl != null
                    && (imageUrl.contains("http://") || imageUrl
                    .contains("https://"))) {
                try {
                    Picasso.with(appContext).load(imageUrl)
                            .resize(thumbWidth, thumbHeight).centerCrop()
                            .into(wineImage);
                } catch (Exception e) { // NOSONAR
                }
            } else {
                try {
                    Picasso.with(appContext).load(new File(imageUrl))
                            .resize(thumbWidth, thumbHeight).centerCrop()
                            .into(wineImage);
                } catch (Exception e) { // NOSONAR
                }
            }
        }
    }

    /**
     * Cancelled or failed results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera already wrote to the file recorded in imagePath, so only display and scanning
        // remain.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) { // camera capture
            refreshCapturedImage();
        }

        // Resolves the returned content Uri to a file path through the DATA column. An exception
        // before the path is read leaves imagePath unchanged, and any error in this block is
        // swallowed.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) { // gallery pick
            try {
                Uri uri = data.getData();

                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = hostActivity
                        .getContentResolver()
                        .query(uri, projection, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(projection[0]);
                imagePath = cursor.getString(columnIndex);
                cursor.close();

                if (imagePath != null) {
                    try {
                        Picasso.with(hostActivity)
                                .load(new File(imagePath))
                                .resize(thumbWidth, thumbHeight)
                                .centerCrop()
                                .into(wineImage);
                    } catch (Exception e) { // NOSONAR
                    }
                    if (requestCode == 100) {
                        scanFile(imagePath);
                    }
                }
            } catch (Exception e) { // NOSONAR
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mywines_edit);

        // Replace the VM policy so file:// URIs can be handed to other apps
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        rootLayout = (FrameLayout) findViewById(R.id.mywines_edit);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.wine_detail);

        com.c.a.a_2.a(" mywines edit");

        app = (TalbeTixApplication) getApplication();
        hostActivity = this;
        appContext = getApplicationContext();

        Intent startIntent = getIntent();
        // wineId is static, so it is reset here on every creation; it is 0 when the extra is
        // missing.
        wineId = startIntent.getIntExtra("_id", 0);

        fromMyWines = startIntent.getBooleanExtra("mywines", false);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.wine_edit));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The listener refers to fields assigned further down; this works because clicks are
        // delivered only after onCreate has returned.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // length() is the text length, so an empty title shows the wine_not_added dialog
                // instead of saving.
                if (titleEdit != null && titleEdit.length() > 0) { // simple form
                    // validation

                    if (wineId != 0) {

                        // Only an existing row (wineId not 0) is saved, so with wineId 0 a valid
                        // title does nothing. The chosen picture wins over the stored one, and
                        // with neither, brandimg is written as an empty string.
                        String image = null;
                        if (imagePath != null && imagePath.length() > 0) {
                            image = imagePath;
                        } else if (imageUrl != null && imageUrl.length() > 0) {
                            image = imageUrl;
                        }

                        // Keys match the column names that loadWineData reads, so updateWine can
                        // map them to the row.
                        ContentValues values = new ContentValues();

                        values.put("_id", wineId);

                        if (fromMyWines) {
                            values.put("mywines", "true");
                        } else {
                            values.put("mywines", "false");
                        }

                        values.put("tastingnotes", notesEdit.getText().toString());

                        values.put(
                                "winerank",
                                (Float.toString(ratingBar.getRating()) != null) ? Float
                                        .toString(ratingBar.getRating()) : "");

                        values.put("brandtitle", titleEdit.getText().toString());
                        values.put("brandvintage", vintageEdit.getText().toString());
                        values.put("brandprice", priceEdit.getText().toString());

                        values.put("brandimg", (image != null) ? image : "");

                        values.put("mywines", (fromMyWines) ? "true" : "false");

                        values.put("brandid", (brandId != null) ? brandId : "");

                        // Stored locally as 1 or 0 to match the == 1 test in loadWineData, but
                        // sent upstream as "true" or "false".
                        values.put("wishlist", (wishlist) ? 1 : 0);

                        values.put("favorite", (favorite) ? 1 : 0);

                        values.put("timestamp", (timestamp != null) ? timestamp : "");

                        values.put("entryid", (entryId != null) ? entryId : "");

                        // Runs asynchronously; the upload below starts without waiting, so it is
                        // sent whether or not the local update succeeds.
                        new SaveWineTask(view).execute(values);

                        // Upload the edits when online

                        if (app.isNetworkAvailable() && app.getBridgeToken() != null) {

                            // Carries the same fields as the local save in form encoding, plus
                            // ratewine=true and without the local _id.
                            FormEncodingBuilder ratingBodyObj = new FormEncodingBuilder();

                            ratingBodyObj.add("tastingnotes", notesEdit.getText().toString());
                            ratingBodyObj.add("winerank",
                                    (Float.toString(ratingBar.getRating()) != null) ? Float
                                            .toString(ratingBar.getRating()) : "");

                            ratingBodyObj.add("brandtitle", titleEdit.getText().toString());
                            ratingBodyObj.add("brandvintage", vintageEdit.getText().toString());
                            ratingBodyObj.add("brandprice", priceEdit.getText().toString());

                            ratingBodyObj.add("brandimg", (image != null) ? image : "");
                            ratingBodyObj.add("mywines", (fromMyWines) ? "true" : "false");

                            ratingBodyObj.add("brandid", (brandId != null) ? brandId : "");

                            ratingBodyObj.add("wishlist", (wishlist) ? "true" : "false");
                            ratingBodyObj.add("favorite", (favorite) ? "true" : "false");

                            ratingBodyObj.add("timestamp", (timestamp != null) ? timestamp : "");
                            ratingBodyObj.add("ratewine", "true");
                            ratingBodyObj.add("entryid", (entryId != null) ? entryId : "");

                            new UploadRatingTask().execute(ratingBodyObj);
                        }
                    }
                } else {
                    // The OK listener is empty, so the dialog only dismisses and the form keeps
                    // its contents.
                    AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(hostActivity, R.style.AlertDialogButton));
                    alert.setTitle(R.string.app_name);
                    alert.setIcon(R.drawable.ic_hello_vino);
                    alert.setMessage(R.string.wine_not_added);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.show();
                }
            }
        });

        titleEdit = (EditText) findViewById(R.id.brandtitle);
        vintageEdit = (EditText) findViewById(R.id.vintage);
        priceEdit = (EditText) findViewById(R.id.price);
        notesEdit = (EditText) findViewById(R.id.my_notes);

        // SaveWineTask calls updateWine on this instance.
        wineDatabase = new MyWinesDatabase(hostActivity);

        thumbWidth = PaletteImageUtils.pxToPixels(getResources(),
                getResources().getDimensionPixelSize(R.dimen.dp_102));
        thumbHeight = PaletteImageUtils.pxToPixels(getResources(),
                getResources().getDimensionPixelSize(R.dimen.dp_102));

        ratingBar = (RatingBar) findViewById(R.id.rating);

        favoriteButton = (ImageButton) findViewById(R.id.favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips the flag and swaps the icon; the change is only persisted when the save
                // button is pressed.
                if (favorite) {
                    favoriteButton
                            .setImageResource(R.drawable.button_favorite_wine_inactive);
                    favorite = false;
                } else {
                    favoriteButton
                            .setImageResource(R.drawable.button_favorite_wine_active);
                    favorite = true;
                }
            }
        });

        wishlistButton = (ImageButton) findViewById(R.id.wishlist);
        wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wishlist) {
                    wishlistButton
                            .setImageResource(R.drawable.button_wish_list_wine_inactive);
                    wishlist = false;
                } else {
                    wishlistButton
                            .setImageResource(R.drawable.button_wish_list_wine_active);
                    wishlist = true;
                }
            }
        });

        wineImage = (ImageView) findViewById(R.id.wine_image);
        wineImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // LabelView receives imageUrl, which may be null when no row or picture was
                // loaded.
                Intent labelView = new Intent(MyWinesEdit.this, LabelView.class);
                labelView.putExtra("imageURL", imageUrl);
                startActivity(labelView);
            }
        });

        CardView cameraFab = (CardView) findViewById(R.id.fab_camera);
        cameraFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraAndCapture();
            }
        });

        CardView galleryFab = (CardView) findViewById(R.id.fab_gallery);
        galleryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        // The static database is opened only around the synchronous load; onPause and onDestroy
        // close it again.
        MyWinesDatabase.openDatabase();
        loadWineData();
        MyWinesDatabase.closeDatabase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyWinesDatabase.closeDatabase();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen with a fade transition and without
        // saving.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        MyWinesDatabase.closeDatabase();
    }

    /**
     * Only the camera request (code 1) is handled: a grant goes on to the camera by way of
     * requestCameraAndCapture, which checks storage permission in turn. A storage grant (code 2)
     * starts nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCameraAndCapture();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The second call replaces the first. The resulting mode keeps the keyboard hidden when
        // the screen appears and pans the window so the focused field stays visible.
        hostActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        hostActivity.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }
}
