/*
 * Lets the user attach a wine photo, taken with the camera or picked from the gallery, alongside
 * notes, a rating and favorite and wishlist toggles. Each button starts a permission chain: the
 * camera path needs camera then write-storage permission, the gallery path write then read
 * permission, and only then is an activity started for result. onActivityResult gets the photo
 * path, sends the image through NetworkServiceLauncher under "hvscans" with the current time as
 * its key, shows the path and loads the picture with loadImage. Toggle state is kept both in
 * boolean fields and as "true" or "false" text in two text views. The host must implement
 * ScanCallback, and onCreateView must run before any button is used, since it sets imageStorage.
 */
package com.talbetix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talbetix.amazon.s3_transfer_manager.network.NetworkServiceLauncher;
import com.talbetix.android.storage.PicturesStorageLocation;
import com.talbetix.android.storage.StorageLocation;
import com.talbetix.android.utils.PaletteImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanFragment extends Fragment {

    ImageView wineImage;

    /**
     * Static, so shared by every instance. It is set in onAttach and read for the screen and
     * action bar sizes.
     */
    private static TalbeTixApplication app;

    private Context appContext;
    private Activity activity;
    /**
     * The cast in onAttach throws ClassCastException when the host does not implement
     * ScanCallback.
     */
    private ScanCallback callback;

    private CoordinatorLayout layout;

    private TextView imagePathView;
    private EditText notesField;
    private RatingBar ratingBar;
    private ImageButton favoriteButton;
    private ImageButton wishlistButton;
    private TextView favoriteText;
    private TextView wishlistText;
    private boolean isFavorite;
    private boolean isWishlist;

    /**
     * Set to the new file before the camera starts, or to the DATA column of a gallery pick;
     * onActivityResult reads it in both cases.
     */
    private String imagePath;
    private String pendingPath = null;
    private String imageUrl;
    /**
     * Computed in onCreateView and reused by loadImage for every later picture.
     */
    private int imageHeight;

    private StorageLocation imageStorage;

    @Override
    public void onAttach(final Activity a) {
        super.onAttach(a);

        callback = (ScanCallback)a;
        activity = a;

        app = (TalbeTixApplication) activity.getApplication();

        appContext = activity.getApplicationContext();
    }

    public interface ScanCallback {

    }

    /**
     * Called only because onCreateView calls setHasOptionsMenu(true).
     */
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.scan, container, false);

        com.c.a.a_2.a(" scan ");

        setHasOptionsMenu(true);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        this.layout = (CoordinatorLayout)layout.findViewById(R.id.viewPagerLayout);

        imagePathView = (TextView)layout.findViewById(R.id.image_path);

        notesField = (EditText)layout.findViewById(R.id.my_notes);

        ratingBar = (RatingBar) layout.findViewById(R.id.rating);
        // Each new view starts unrated.
        ratingBar.setRating(0.0f);

        favoriteText = (TextView)layout.findViewById(R.id.favorite_text);
        wishlistText = (TextView)layout.findViewById(R.id.wishlist_text);

        favoriteButton = (ImageButton)layout.findViewById(R.id.favorite);
        // Each tap flips isFavorite, swaps the icon and writes the new state as "true" or "false"
        // into favoriteText, so the text always mirrors the flag.
        favoriteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
              if (isFavorite) {
                  favoriteButton.setImageResource(R.drawable.button_favorite_wine_inactive);
                  isFavorite = false;
                  favoriteText.setText("false");
              } else {
                  favoriteButton.setImageResource(R.drawable.button_favorite_wine_active);
                  isFavorite = true;
                  favoriteText.setText("true");
              }
            }
        });

        wishlistButton = (ImageButton)layout.findViewById(R.id.wishlist);
        // Same toggle scheme for the wishlist flag, icon and text.
        wishlistButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (isWishlist) {
                    wishlistButton.setImageResource(R.drawable.button_wish_list_wine_inactive);
                    isWishlist = false;
                    wishlistText.setText("false");
                } else {
                    wishlistButton.setImageResource(R.drawable.button_wish_list_wine_active);
                    isWishlist = true;
                    wishlistText.setText("true");
                }
            }
        });

        // Both flags start off on every new view; the two text views are written only on a tap.
        favoriteButton.setImageResource(R.drawable.button_favorite_wine_inactive);
        isFavorite = false;
        wishlistButton.setImageResource(R.drawable.button_wish_list_wine_inactive);
        isWishlist = false;
        // set imageheight to 30% of the total usable height
        imageHeight = (int)Math.round((app.getScreenHeight() - (app.getActionBarHeight() * 2)) * 0.30);
        // With a 1920 px screen and a 168 px action bar, (1920 - 336) * 0.30 = 475.2, which rounds
        // to 475. The holder and the image both use this as their height.
        final LinearLayout labelHolder = (LinearLayout)layout.findViewById(R.id.image);
        labelHolder.setMinimumHeight(imageHeight);

        wineImage = (ImageView)layout.findViewById(R.id.wine_image);

        wineImage.setMinimumHeight(imageHeight);
        wineImage.setMaxHeight(imageHeight);
        // Neither branch here applies an EXIF rotation, unlike loadImage.
        if ((imageUrl != null) && (imageUrl.length() > 0)) {
            if ((imageUrl.contains("http://")) || (imageUrl.contains("https://"))) {
                try {
                    // Errors during the asynchronous load go to onError, which does nothing. The
                    // catch only sees exceptions thrown while the request is being built.
                    Picasso.with(appContext).load(imageUrl).resize(app.getScreenWidth(), imageHeight).centerCrop().into(wineImage, new Callback.EmptyCallback() {
                        public void onSuccess() {
                        }

                        public void onError() {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    Picasso.with(appContext).load(new File(imageUrl)).resize(app.getScreenWidth(), imageHeight).centerCrop().into(wineImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ((CardView)layout.findViewById(R.id.fab_camera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera button starts the chain at the camera permission, which then leads to
                // requestStoragePermission(1).
                checkCameraPermission();
            }
        });

        ((CardView)layout.findViewById(R.id.fab_gallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery needs no camera permission, so it enters the chain at the storage
                // check with code 2.
                requestStoragePermission(2);
            }
        });

        // getAlbumDirectory reads imageStorage, so it has to exist before any button is tapped.
        imageStorage = new PicturesStorageLocation();

        return layout;
    }

    /**
     * Reads the EXIF orientation, compresses the file, then loads it into the view. Orientation
     * stays 0 (no rotation) if the EXIF read throws or the tag is any value other than normal, 90,
     * 180 or 270. Always returns null.
     */
    private Uri loadImage(ImageView imageView, String imagePath, int imageHeight) {
        if ( (imagePath != null) && (imagePath.length() > 0) ) {
            // process EXIF metadata to determine image orientation
            int orientation = 0;
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (exifOrientation) {
                    // For example, an EXIF tag of ROTATE_90 gives an orientation of 90, which the
                    // local-file load below passes to rotate.
                    case ExifInterface.ORIENTATION_ROTATE_90 : orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180 : orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270 : orientation = 270;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL : orientation = 0;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // compressImageFile receives the path before Picasso reads it, so the load sees
            // whatever that call leaves in the file.
            PaletteImageUtils.compressImageFile(imagePath, 409600);

            // Remote images skip the rotation; only the local-file branch applies the EXIF
            // orientation.
            if ((imagePath.contains("http://")) || (imagePath.contains("https://"))) {
                try {
                    Picasso.with(appContext).load(imagePath).resize(app.getScreenWidth(), imageHeight).centerCrop().into(imageView, new Callback.EmptyCallback() {
                        public void onSuccess() {
                        }

                        public void onError() {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    Picasso.with(appContext).load(new File(imagePath)).resize(app.getScreenWidth(), imageHeight).rotate(orientation).centerCrop().into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Without camera permission, it asks with request code 1, and onRequestPermissionsResult
     * continues the chain if the user grants it. With the permission already granted, the chain
     * goes straight to the storage check.
     */
    private void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            askCameraPermission();
        } else {
            requestStoragePermission(1);
        }
    }

    /**
     * requestCode 1 opens the camera and needs only write permission. Any other value opens the
     * gallery and also needs read permission.
     */
    private void requestStoragePermission(int requestCode) {
        // Write permission is checked first for both the camera and the gallery.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This request and the read request are made through ActivityCompat on the activity,
            // so the answer goes to the activity's onRequestPermissionsResult, not this
            // fragment's. The next tap re-runs the checks.
            requestWriteStoragePermission();
        } else {
            if (requestCode == 1) {
                launchCamera();
            } else {
                // check read storage permission
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestReadStoragePermission();
                } else {
                    launchGallery();
                }
            }
        }
    }

    /**
     * Both branches send the same request. Fragment.requestPermissions routes the answer to this
     * fragment's onRequestPermissionsResult under code 1.
     */
    private void askCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // ask for permission
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            // we can request the permission.
            // once user responds, we receive an onRequestPermissionsResult call back
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private void requestWriteStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When a rationale is due, the request waits behind an indefinite snackbar and is made
            // only when the user taps its OK action.
            Snackbar snackbar = Snackbar.make(layout, getResources().getString(R.string.storage_write_permission_needed), Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            });
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * Same scheme as the write request, also under request code 2.
     */
    private void requestReadStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar snackbar = Snackbar.make(layout, getResources().getString(R.string.storage_read_permission_needed), Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                }
            });
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * imagePath is set before the camera starts, so onActivityResult knows where the photo was
     * written. If no file can be made, the exception is printed and the camera does not start.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = null;
        try {
            photo = this.createPhotoFile();
            imagePath = photo.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Code 1 selects the camera branch in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void launchGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Code 2 selects the gallery branch in onActivityResult, which reads the picked item's Uri
        // from the result intent.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
    }

    /**
     * Also assigns imagePath, to the same value launchCamera then stores.
     */
    private File createPhotoFile() {
        File albumF = createTempImageFile();
        imagePath = albumF.getAbsolutePath();
        return albumF;
    }

    private File createTempImageFile() {
        File image = null;

        // File.createTempFile adds a unique number between the prefix and ".jpg", so two photos
        // taken in the same second still get distinct names. A null directory makes it use the
        // system temp directory, and a failure returns null after printing.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_"+ timeStamp + "_";
        File storageDir = getAlbumDirectory();
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    private File getAlbumDirectory() {
        File storageDir = null;
        // Returns null when external storage is not mounted or the folder cannot be made;
        // createTempImageFile then falls back to the system temp directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = imageStorage.resolve(getAlbumName());
            if (storageDir != null) {
                // mkdirs also returns false when the folder already exists, so the exists check
                // tells that case apart from a failure.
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

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The saved path is parsed into a Uri without a scheme and sent under the current time in
        // milliseconds. A null imagePath skips the camera result.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1) && (imagePath != null)) {
            Uri scanUri =  Uri.parse(imagePath);
            NetworkServiceLauncher.sendToNetworkService(activity, scanUri, "hvscans", Long.toString(System.currentTimeMillis()));
            imagePathView.setText(imagePath);
            loadImage(wineImage, imagePath, imageHeight);
        }

        if ((resultCode == Activity.RESULT_OK) && (requestCode == 2)) {
            Uri selectedFile = data.getData();

            // Stays -1 when the query returns no row or no orientation column.
            int imageOrientation = -1;
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor imageCursor = activity.getContentResolver().query(selectedFile, orientationColumn, null, null, null);
            if ((imageCursor != null) && (imageCursor.moveToFirst()) && (imageCursor.getColumnIndex(orientationColumn[0]) >= 0)) {
                imageOrientation = imageCursor.getInt(imageCursor.getColumnIndex(orientationColumn[0]));
            }
            if (imageCursor != null) {
                imageCursor.close();
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(imageOrientation);

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(selectedFile, filePathColumn, null, null, null);
            // The file path comes from the DATA column of the picked item. A pick whose provider
            // has no row or no such column for it is passed over.
            if ((cursor != null) && (cursor.moveToFirst()) && (cursor.getColumnIndex(filePathColumn[0]) >= 0)) {
                // A gallery pick replaces any path left by an earlier camera shot.
                imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));

                // Unlike the camera branch, this sends the content Uri from the result, not the
                // file path.
                NetworkServiceLauncher.sendToNetworkService(activity, selectedFile, "hvscans", Long.toString(System.currentTimeMillis()));
                imagePathView.setText(imagePath);
                loadImage(wineImage, imagePath, imageHeight);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The search item opens ScanSearch with an empty string; any other item goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.search:
                ScanSearch.launch(activity, "");
                processed = true;
                break;

            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onRequestPermissionsResult(int request, final String perms[], final int[] results) {
        super.onRequestPermissionsResult(request, perms, results);

        // Only code 1, which comes from askCameraPermission, is handled here; any other code falls
        // through with no action.
        switch (request) {
            case 1 :
                // If request is cancelled, the result arrays are empty
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    // A granted camera permission continues to the storage check and then to the
                    // camera.
                    requestStoragePermission(1);
                }
                break;
        }
    }
}
