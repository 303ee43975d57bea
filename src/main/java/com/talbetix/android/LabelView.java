/*
 * Shows one label image full screen. The image location comes from the "imageURL" extra of the
 * launching intent and is loaded with Picasso into the logo view, scaled to fit inside the screen
 * size the application object reports. Pressing any toolbar item closes the screen with a
 * slide-out animation that reverses the entry animation.
 */
package com.talbetix.android;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class LabelView extends BaseActivity {

    /**
     * Null when the intent has no extras or no "imageURL" key; null or empty means no image is
     * loaded.
     */
    private String imageUrl;
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private Context context;

    private void readImageUrl() {
        Bundle extras = this.getIntent().getExtras();
        imageUrl = (extras == null) ? null : extras.getString("imageURL");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TalbeTixApplication app = (TalbeTixApplication) getApplication();
        context = getApplicationContext();
        // Must run before the loading block below, which reads imageUrl.
        readImageUrl();
        setContentView(R.layout.label_image);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView wineLogo = (ImageView) findViewById(R.id.wine_logo);

        // Load image
        if (imageUrl != null && imageUrl.length() > 0) {

            //load the remote image
            if (imageUrl.contains("http://") || imageUrl.contains("https://")) {
                // Errors raised while building the request are printed and leave the image view
                // empty.
                try {
                    // centerInside keeps the aspect ratio within the screen bounds, e.g. a
                    // 2000x1000 image on a 1080x1920 screen scales by min(1080/2000, 1920/1000) =
                    // 0.54 to 1080x540.
                    Picasso.with(context).load(imageUrl).resize(app.getScreenWidth(), app.getScreenHeight())
                            .centerInside().into(wineLogo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            //if no http then the image is stored locally
            } else {
                try {
                    Picasso.with(context).load(new File(imageUrl)).resize(app.getScreenWidth(), app.getScreenHeight())
                            .centerInside().into(wineLogo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the home/up arrow, closes the screen.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        return true;
    }
}
