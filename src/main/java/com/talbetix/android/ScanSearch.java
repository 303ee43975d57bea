/*
 * Lets the user find a wine by typing a name or by photographing or picking a label image, and
 * shows the matches in a list. Camera and gallery picks first pass permission checks, which resume
 * through onRequestPermissionsResult. The chosen image comes back through onActivityResult with
 * its file path in imagePath. UploadImageTask posts that image to a recognition service, stores
 * the returned token in recognitionToken and sets retryCount to 1; PollRecognitionTask then
 * re-queues itself until a reply carries a name, another outcome ends it, or 60 polls have gone
 * out. A recognized name lowers the stored scan count, reports the scan through CountScanTask and
 * runs WineSearchTask, which also serves typed searches and the searchTerm extra, with every
 * task's UI step on the main thread.
 */
package com.talbetix.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.talbetix.amazon.s3_transfer_manager.network.NetworkServiceLauncher;
import com.talbetix.android.foryou.SearchAdapter;
import com.talbetix.android.storage.PicturesStorageLocation;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnKeyListener so that onCreate can register the activity itself on the search box;
 * onKey then starts a search when Enter is pressed there.
 */
public class ScanSearch extends BaseActivity implements View.OnKeyListener {

    /**
     * UI elements
     */
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TextView progressText;
    private EditText searchText;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * Path of the image to upload. It comes from the imagePath extra in onCreate, from the new
     * camera file before the camera starts, or from a gallery pick's file path, and stays null
     * when no image is in play.
     */
    private String imagePath = null;

    /** Shared application class */
    private TalbeTixApplication application;

    /** Token of the pending image recognition request */
    private String recognitionToken;
    /** Number of polls made for the current recognition request */
    private int retryCount;

    /** Track which image source triggered a permission request */
    private int pendingSource;

    /**
     * Request code 1 is the camera permission and 2 is either storage permission. An empty
     * grantResults array, as when a request is interrupted, counts as a denial, and nothing
     * further happens for either code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a camera grant the flow re-enters startImageSource(1) rather than
                    // opening the camera, so the write-storage check still runs before the photo
                    // file is made.
                    startImageSource(1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingSource is set by the choice dialog in onCreate before any request, so
                    // 1 resumes the camera and any other value opens the gallery picker.
                    if (pendingSource == 1) {
                        dispatchCameraIntent();
                    } else {
                        dispatchGalleryIntent();
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the camera permission before going on to the camera
     */
    private void checkCameraAndCapture() {
        // Only the camera choice passes through here; the gallery choice starts at
        // startImageSource(2) and never asks for the camera permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            startImageSource(1);
        }
    }

    /**
     * Requests the camera permission
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }
    /**
     * When the system says a rationale is due, the request waits behind an indefinite snackbar and
     * is sent only when the user taps its OK action; otherwise it is sent at once. Both routes use
     * request code 2, which onRequestPermissionsResult resolves through pendingSource.
     */
    private void requestWriteStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.storage_write_permission_needed), Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(ScanSearch.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            });
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }
    /**
     * Same pattern as requestWriteStoragePermission for the read permission, sharing request code
     * 2, so its grant is resumed the same way.
     */
    private void requestReadStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.storage_read_permission_needed), Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(ScanSearch.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                }
            });
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        }
    }

    /** Image recognition URL for a path: the setting talbetix.cloudsight, default the CloudSight API. */
    private static String cloudSightUrl(String path) {
        // The default applies only when the property is unset, and the path, such as
        // /image_requests, is appended with no separator added.
        return System.getProperty("talbetix.cloudsight", "https://api.cloudsightapi.com") + path;
    }

    /**
     * With no extras, onCreate offers the camera-or-gallery dialog when a network is available.
     */
    public static void launch(Activity activity) {
        final Intent launchIntent = new Intent(activity, ScanSearch.class);
        activity.startActivity(launchIntent);
    }

    /**
     * Opens the search for a wine name: it runs at once as a typed search would, with no camera
     * and no scan credit. An empty name opens the search box alone.
     */
    public static void launch(Activity activity, String searchTerm) {
        final Intent launchIntent = new Intent(activity, ScanSearch.class);
        launchIntent.putExtra("searchTerm", searchTerm);
        activity.startActivity(launchIntent);
    }

    /**
     * onCreate uploads this path for recognition at once when a network is available and no
     * searchTerm extra is present.
     */
    public static void launchWithImage(Activity activity, String imagePath) {
        final Intent launchIntent = new Intent(activity, ScanSearch.class);
        launchIntent.putExtra("imagePath", imagePath);
        activity.startActivity(launchIntent);
    }

    /**
     * Reads the first visible row from the current manager before replacing it, then scrolls the
     * new manager there; on the first call no manager exists yet, so the list starts at row 0. The
     * cast holds because this method is the only place in the class that sets a layout manager.
     */
    private void restoreScrollPosition() {
        int scrollPosition = 0;
        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstVisibleItemPosition();
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Shown when recognition yields no usable answer: a reply without token or name, or JSON that
     * fails to parse. The OK button only closes the dialog.
     */
    private void showNoResultsSearch() {
        new AlertDialog.Builder(
                new ContextThemeWrapper(ScanSearch.this, R.style.AlertDialogButton))
                .setTitle(R.string.scan_no_results)
                .setIcon(R.drawable.ic_hello_vino)
                .setMessage(R.string.scan_no_results_search)
                .setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create().show();
    }
    /**
     * Shown when the upload gets a null or empty body, as after an IOException in uploadImage.
     */
    private void showNoResultsServer() {
        new AlertDialog.Builder(
                new ContextThemeWrapper(ScanSearch.this, R.style.AlertDialogButton))
                .setTitle(R.string.scan_no_results)
                .setIcon(R.drawable.ic_hello_vino)
                .setMessage(R.string.scan_no_results_server)
                .setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create().show();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a key-down Enter is consumed; every other key returns false so the EditText handles
        // it as usual.
        boolean handled = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before any check, so it closes even when the search
                    // is then refused.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;

                    if (application.isNetworkAvailable()) {
                        // Without a bridge token the Enter press is still consumed but nothing
                        // else happens and no message is shown.
                        if (application.getBridgeToken() != null) {
                            String wineName = searchText.getText().toString();
                            wineName = WineSearchUtils.sanitizeText(wineName);
                            // A null or empty result from sanitizeText shows the wine_name
                            // snackbar instead of searching.
                            if (wineName != null && wineName.length() > 0) {
                                new WineSearchTask().execute(wineName);
                            } else {
                                Snackbar.make(v, getString(R.string.wine_name), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }
                    } else {
                        WineSearchUtils.showInternetRequiredDialog(ScanSearch.this);
                    }
                    break;
            }
        }

        return handled;
    }

    /**
     * Write permission is checked first for both sources, and the gallery also needs read
     * permission. A missing permission sends its request and ends here; a grant resumes the flow
     * through onRequestPermissionsResult.
     */
    private void startImageSource(int source) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestWriteStoragePermission();
        } else if (source == 1) {
            dispatchCameraIntent();
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestReadStoragePermission();
            } else {
                dispatchGalleryIntent();
            }
        }
    }

    /**
     * The target file is created first and passed as EXTRA_OUTPUT, so the camera app writes the
     * full photo to imagePath rather than returning only a thumbnail in the result intent.
     */
    private void dispatchCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no file can be created, the exception is caught and the camera does not launch.
        try {
            File imageFile = createImageFile();
            imagePath = imageFile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Request code 1 marks the camera result in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void dispatchGalleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
    }

    /**
     * A null file from createTempImageFile makes getAbsolutePath throw here, which is the
     * exception dispatchCameraIntent catches.
     */
    private File createImageFile() {
        File imageFile = createTempImageFile();
        imagePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    private File createTempImageFile() {
        // The prefix is IMG_, the local time in yyyyMMdd_HHmmss form and an underscore;
        // createTempFile inserts random characters before .jpg, so two photos taken in the same
        // second still get distinct names.
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File image = null;
        // A null directory, returned when storage is not usable, makes createTempFile use the
        // default temporary directory instead.
        File storageDir = getAlbumDirectory();
        try {
            image = File.createTempFile(
                    imageFileName,
                    ".jpg",
                    storageDir
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Returns null when external storage is not mounted, or when the album folder can neither be
     * made nor is already there.
     */
    private File getAlbumDirectory() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = new PicturesStorageLocation().resolve(getAlbumName());

            if (storageDir != null) {
                // mkdirs returns false both on failure and when the folder already exists, so the
                // exists check keeps an existing folder in use.
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){
                        return null;
                    }
                }
            }

        }

        return storageDir;
    }

    private String getAlbumName() {
        return getString(R.string.album_name);
    }

    /**
     * Request codes 1 and 2 here come from the camera and gallery starts, a channel separate from
     * the permission codes that reuse those numbers. Any result other than RESULT_OK, such as a
     * cancelled pick, does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (imagePath != null) {
                // The photo's path goes to the network service before compressImageFile runs on
                // that file with 400 * 1024, and the upload task then reads the file as it stands
                // after that call.
                NetworkServiceLauncher.sendToNetworkService(this, Uri.parse(imagePath), "hvscans", Long.toString(System.currentTimeMillis()));
                PaletteImageUtils.compressImageFile(imagePath, 400 * 1024);
                UploadImageTask uploadImageTask = new UploadImageTask();
                uploadImageTask.execute(imagePath);
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // data carries the content URI of the picked image.
            Uri uri = data.getData();

            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = getContentResolver().query(uri, orientationColumn, null, null, null);
            // Stays -1 when the query returns no row or no orientation column.
            int orientation = -1;
            if (cur != null && cur.moveToFirst() && cur.getColumnIndex(orientationColumn[0]) >= 0) {
                orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }
            if (cur != null) {
                cur.close();
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            Cursor cursor =  getContentResolver().query(uri, filePathColumn, null, null, null);
            int columnIndex = -1;
            if (cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            }
            // The DATA column gives a file path, which the upload task opens as a File. A pick
            // whose provider gives no path (no cursor, row or column, or a null value) is passed
            // over.
            String path = (columnIndex >= 0) ? cursor.getString(columnIndex) : null;
            if (path != null) {
                // imagePath is replaced by the picked file's own path, so compressImageFile and
                // the upload work on that file, while the network service gets the content URI
                // rather than the path.
                imagePath = path;
                PaletteImageUtils.compressImageFile(imagePath, 400 * 1024);
                UploadImageTask uploadImageTask = new UploadImageTask();
                uploadImageTask.execute(imagePath);
                NetworkServiceLauncher.sendToNetworkService(this, uri, "hvscans", Long.toString(System.currentTimeMillis()));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent's extras choose the start: a searchTerm extra wins over imagePath, which wins
        // over the source-choice dialog. With no network every case ends in the internet-required
        // dialog.
        super.onCreate(savedInstanceState);

        com.c.a.a_2.a("ScanSearch");
        setContentView(R.layout.search_results);
        // application must be set before the network checks below and before any task runs, since
        // the tasks read it for the bridge token and the request URLs.
        this.application = (TalbeTixApplication) this.getApplication();

        /** Load UI elements */
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_with_logo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.search_layout);
        TextView headerView = (TextView) findViewById(R.id.fragment_hdr_question);
        progressText = (TextView) findViewById(R.id.search_progress_text);
        searchText = (EditText) findViewById(R.id.search_text);
        // Registers onKey so that Enter in this box runs a search.
        searchText.setOnKeyListener(this);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        // Progress views start hidden; the upload and poll tasks show them in onPreExecute and
        // hide them when each result arrives.
        progressText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        imagePath = getIntent().getStringExtra("imagePath");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        String searchTerm = getIntent().getStringExtra("searchTerm");

        if (application.isNetworkAvailable() && searchTerm != null) {
            searchText.setText(searchTerm);
            if (searchTerm.length() > 0) {
                new WineSearchTask().execute(searchTerm);
            }
        } else if (application.isNetworkAvailable() && imagePath != null) {
            // An image handed over by launchWithImage goes on as a camera photo does.
            NetworkServiceLauncher.sendToNetworkService(this, Uri.parse(imagePath), "hvscans", Long.toString(System.currentTimeMillis()));
            PaletteImageUtils.compressImageFile(imagePath, 400 * 1024);
            new UploadImageTask().execute(imagePath);
        } else if (application.isNetworkAvailable()) {
            // The negative button opens the camera and the positive the gallery; each records
            // pendingSource first, so a later permission grant resumes the right picker.
            new AlertDialog.Builder(new ContextThemeWrapper(ScanSearch.this, R.style.AlertDialogButton))
                    .setTitle(R.string.hello)
                    .setIcon(R.drawable.ic_hello_vino)
                    .setMessage(R.string.alert_message)
                    .setNegativeButton(R.string.alert_camera,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    pendingSource = 1;
                                    checkCameraAndCapture();
                                }
                            })
                    .setPositiveButton(R.string.alert_photo,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    pendingSource = 2;
                                    startImageSource(2);
                                }
                            }).create().show();
        } else {
            WineSearchUtils.showInternetRequiredDialog(ScanSearch.this);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen; TalbeTixViewManager is then started only if it
        // is not already running, so going back lands on it.
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        if (!application.isActivityRunning(TalbeTixViewManager.class)) {
            startActivity(new Intent(ScanSearch.this, TalbeTixViewManager.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.close_menu, menu);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The close item hands control back to TalbeTixViewManager with the OPEN_SCAN action
            // and finishes this screen.
            case R.id.close:
                Intent intent = new Intent(this, TalbeTixViewManager.class);
                intent.setAction("OPEN_SCAN");
                // CLEAR_TOP with SINGLE_TOP reuses an existing TalbeTixViewManager above which
                // this screen sits, delivering the OPEN_SCAN action to it instead of stacking a
                // new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;

            // The up arrow only finishes this screen, without the OPEN_SCAN hand-off made by the
            // close item.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the form field scan=true to the scans URL from ApiUrls. The task has no onPostExecute,
     * so its response is never read, and an IOException only yields null.
     */
    private class CountScanTask extends AsyncTask<String, Void, String> {

        protected String postScanRequest(String... urls) {
            FormEncodingBuilder params = new FormEncodingBuilder();
            String response = null;
            try {
                params.add("scan", "true");
                response = new HttpUtils().postRequest(ApiUrls.getScansUrl(application), params);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected String doInBackground(String... urls) {
            return postScanRequest(urls);
        }
    }

    /** Polls the recognition result for a token, retrying up to 60 times */
    private class PollRecognitionTask extends AsyncTask<String, Void, String> {

        /**
         * GET on /image_responses/ plus the token, with the same Authorization header as the
         * upload. An IOException gives null, which handleResponse treats like an empty reply and
         * counts as a retry.
         */
        protected String fetchResponse(String... tokens) {
            String tokenId = tokens[0];
            String response = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(cloudSightUrl("/image_responses/" + tokenId))
                        .header("Authorization", "CloudSight YOUR_CLOUDSIGHT_API_KEY")
                        .build();
                response = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Decides each poll's outcome: a name ends polling and starts the wine search; a status
         * other than completed schedules the next poll; JSON with neither field, or a parse error,
         * shows the no-results dialog. A completed status without a name stops polling with no
         * dialog.
         */
        protected void handleResponse(String response) {

            try {

                // Hidden on every result; the next poll's onPreExecute shows them again.
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                if (response != null && response.length() > 0) {
                    String status;
                    String wineName;
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        if (responseObj.has("name")) {
                            wineName = responseObj.getString("name");
                            searchText.setText(wineName);
                            if (application.isNetworkAvailable()) {
                                if (application.getBridgeToken() != null) {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ScanSearch.this);
                                    SharedPreferences.Editor editor = settings.edit();
                                    // The local counter drops by one per recognized name, so 5
                                    // becomes 4 and CountScanTask reports the scan; a stored value
                                    // of exactly 999 is left unchanged and nothing is posted. A
                                    // missing key reads as 0 and is stored as -1.
                                    int scans = settings.getInt("imageRecognitionCount", 0);

                                    if (scans != 999) {
                                        scans--;
                                        editor.putInt("imageRecognitionCount", scans);
                                        editor.apply();
                                        new CountScanTask().execute();
                                    }

                                    // The search runs whether or not the count changed, but only
                                    // with a network and a bridge token; without a token nothing
                                    // follows the recognized name.
                                    new WineSearchTask().execute(wineName);
                                }
                            } else {
                                WineSearchUtils.showInternetRequiredDialog(ScanSearch.this);
                            }

                        } else if (responseObj.has("status")) {
                            status = responseObj.getString("status");
                            if (!status.equals("completed")) {
                                // retryCount starts at 1 for the first poll, so polls go out with
                                // counts 1 to 60, and a pending reply to the poll made at 60 ends
                                // the loop with no message. The waits add up to about 63 seconds
                                // (4000 ms plus 59 times 1000 ms), not counting time the dialog
                                // stays open.
                                if (retryCount < 60) {
                                    retryCount++;
                                    Log.d("loopCamfind:", Integer.toString(retryCount));
                                    // The poll waits one second before it asks, off the main
                                    // thread (see doInBackground).
                                    // On the first retry the next poll is chained to the
                                    // dialog's OK button. Polling resumes only when the user
                                    // taps it.
                                    if (retryCount == 2) {
                                        new AlertDialog.Builder(
                                                new ContextThemeWrapper(ScanSearch.this, R.style.AlertDialogButton))
                                                .setTitle(R.string.hang_in_there)
                                                .setIcon(R.drawable.ic_hello_vino)
                                                .setMessage(R.string.hang_in_there_explanation)
                                                .setPositiveButton(R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                new PollRecognitionTask().execute(recognitionToken);
                                                            }
                                                        }).create().show();
                                    } else {
                                        new PollRecognitionTask().execute(recognitionToken);
                                    }
                                }
                            }
                        } else {
                            // Neither a name nor a status: the reply holds no usable answer.
                            showNoResultsSearch();
                        }
                    } catch (JSONException e) {
                        showNoResultsSearch();
                    }

                } else {
                    // An empty or failed fetch is retried under the same 60-poll limit and
                    // second-poll dialog as a pending status.
                    if (retryCount < 60) {
                        retryCount++;
                        Log.d("loopCamfind:", Integer.toString(retryCount));
                        if (retryCount == 2) {
                            new AlertDialog.Builder(
                                    new ContextThemeWrapper(ScanSearch.this, R.style.AlertDialogButton))
                                    .setTitle(R.string.hang_in_there)
                                    .setIcon(R.drawable.ic_hello_vino)
                                    .setMessage(R.string.hang_in_there_explanation)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    new PollRecognitionTask().execute(recognitionToken);
                                                }
                                            }).create().show();
                        } else {
                            new PollRecognitionTask().execute(recognitionToken);
                        }
                    }
                }

            } catch (Exception exception) {
            }
        }

        @Override
        protected String doInBackground(String... tokens) {
            // Each poll waits off the main thread before it asks: the first gives the server a
            // head start of 4000 ms, the later ones come one second apart.
            try {
                Thread.sleep(retryCount == 1 ? 4000 : 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return fetchResponse(tokens);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            // Shows progress again for each poll, since the previous result hid it.
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /** Uploads the image for recognition and starts polling with the returned token */
    private class UploadImageTask extends AsyncTask<String, Void, String> {

        private String filePath;

        /**
         * Sends a multipart form to /image_requests. The image part's content type is guessed by
         * URLConnection from the file name, such as image/jpeg for a .jpg path; the part's
         * filename is the full local path, and device_id carries the bridge token.
         */
        protected String uploadImage(String... paths) {
            String response = null;
            filePath = paths[0];
            try {
                OkHttpClient client = new OkHttpClient();
                File file = new File(filePath);
                URLConnection connection = file.toURL().openConnection();
                String guessedContentType = connection.getContentType();
                MediaType mediaType = MediaType.parse(guessedContentType);
                RequestBody fileBody = RequestBody.create(mediaType, file);
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("image_request[locale]", "en_US")
                        .addFormDataPart("image_request[language]", "en")
                        .addFormDataPart("image_request[device_id]", application.getBridgeToken())
                        .addFormDataPart("image_request[image]", filePath, fileBody)
                        .build();
                Request request = new Request.Builder()
                        .url(cloudSightUrl("/image_requests"))
                        .header("Authorization", "CloudSight YOUR_CLOUDSIGHT_API_KEY")
                        .post(requestBody)
                        .build();
                // The whole body is read as a string. OkHttp returns the body of an error status
                // as well, and handleUploadResponse then parses whatever came back.
                response = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * A token in the reply starts polling; JSON without a token, or unparsable JSON, shows the
         * no-results dialog, and a null or empty body shows the server dialog.
         */
        protected void handleUploadResponse(String response) {

            try {

                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                if (response != null && response.length() > 0) {
                    String token = "";
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        if (responseObj.has("token")) {
                            token = responseObj.getString("token");
                            recognitionToken = token;
                            // The fields, not the task argument, carry state between polls: later
                            // polls, including the one started from the dialog, read
                            // recognitionToken, while each delay and the 60-poll limit read
                            // retryCount.
                            retryCount = 1;
                            // The first poll gives the server a head start of 4000 ms, off the
                            // main thread (see PollRecognitionTask.doInBackground).
                            new PollRecognitionTask().execute(token);
                        } else {
                            showNoResultsSearch();
                        }
                    } catch (JSONException e) {
                        showNoResultsSearch();
                    }

                } else {
                    showNoResultsServer();
                }

            } catch (Exception exception) {
            }
        }

        @Override
        protected String doInBackground(String... paths) {
            return uploadImage(paths);
        }

        @Override
        protected void onPostExecute(String result) {
            handleUploadResponse(result);
        }

        @Override
        protected void onPreExecute() {
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // The list is hidden during recognition; showSearchResults makes it visible again when
            // a search finishes.
            recyclerView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Runs a name search in the background and shows the returned list through a fresh
     * SearchAdapter on the main thread.
     */
    private class WineSearchTask extends AsyncTask<String, Void, ArrayList<String>> {

        protected ArrayList<String> searchWines(String... wineNames) {
            String wineName = wineNames[0];
            // Each pair of adjacent digits is removed, scanning left to right: Merlot 2015 becomes
            // "Merlot ", Cab 123 becomes "Cab 3", and a lone digit such as 7 stays.
            wineName = wineName.replaceAll("[0-9][0-9]", "");
            return WineSearchUtils.searchWines(application, wineName, null,
                    ApiUrls.getSearchUrl(application));
        }

        /**
         * Shows the list again after an upload hid it, swaps in a new adapter, then rebuilds the
         * layout manager while keeping the first visible row from before. Any exception is printed
         * and the method returns.
         */
        protected void showSearchResults(ArrayList<String> result) {
            try {
                recyclerView.setVisibility(View.VISIBLE);
                SearchAdapter adapter = new SearchAdapter(application, ScanSearch.this, result,
                        26);
                recyclerView.setAdapter(adapter);
                restoreScrollPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<String> doInBackground(String... wineNames) {
            return searchWines(wineNames);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            showSearchResults(result);
        }

    }

}
