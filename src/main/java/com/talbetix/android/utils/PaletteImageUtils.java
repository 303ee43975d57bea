package com.talbetix.android.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talbetix.android.R;

import java.io.FileOutputStream;

/**
 * Collection of utils for Palette image processing
 */
public class PaletteImageUtils {

    /**
     * Convert Density Independent Pixels to Pixels
     *
     * @param resources Resources
     * @param dip Density Independent Pixels
     * @return int
     */
    public static int dipToPixels(Resources resources, int dip) {
        // Example: 16 dip on a density 2.0 screen is 32 px, and on a density 1.5 screen it is 24
        // px. The float result is rounded to the nearest whole pixel.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                resources.getDisplayMetrics()));

    }

    /**
     * Convert a value given in raw pixels (COMPLEX_UNIT_PX) to rounded pixels
     *
     * @param resources Resources
     * @param px value in pixels
     * @return int
     */
    public static int pxToPixels(Resources resources, int px) {
        // COMPLEX_UNIT_PX returns the value unchanged whatever the density, so the result always
        // equals the argument (24 gives 24).
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                px,
                resources.getDisplayMetrics()));
    }

    /**
     * This utility method helps to apply and set the palette effect.
     *
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @return the applied color as a hex string, or "#00000000" if no palette color was applied
     */
    public static String applyPaletteBackground(ImageView imageView, Activity activity, View backgroundGradientLinearLayout) {
        // This runs synchronously on the calling thread. The drawable must be a non-null
        // BitmapDrawable, or this throws before any background is set.
        Palette palette = Palette.from(((BitmapDrawable) imageView.getDrawable()).getBitmap()).generate();
        // This is returned whenever no swatch color was applied, including both default-background
        // branches.
        String color = "#00000000";
        if (palette != null) {
            // The swatch from palette.getVibrantSwatch() takes precedence. palette.getMutedSwatch()
            // is consulted only when it is null.
            Palette.Swatch vibrantSegment = palette.getVibrantSwatch();
            if (vibrantSegment != null) {
                backgroundGradientLinearLayout.setBackground(createGradientBackground(
                        vibrantSegment.getRgb(),
                        activity.getResources().getInteger(R.integer.int_64),
                        activity.getResources().getInteger(R.integer.int_255)));
                // Example: 0xFF336699 gives "#FF336699". toHexString drops leading zeros, so
                // 0x0A336699 gives "#A336699", which has only seven digits.
                color = "#" + Integer.toHexString(vibrantSegment.getRgb()).toUpperCase();
            } else {
                Palette.Swatch mutedSegment = palette.getMutedSwatch();
                if (mutedSegment != null) {
                    backgroundGradientLinearLayout.setBackground(createGradientBackground(
                            mutedSegment.getRgb(),
                            activity.getResources().getInteger(R.integer.int_64),
                            activity.getResources().getInteger(R.integer.int_255)));
                    color = "#" + Integer.toHexString(mutedSegment.getRgb()).toUpperCase();
                } else {
                    // No swatch was found, so the default background is used and the returned
                    // string stays "#00000000".
                    applyDefaultBackground(activity, backgroundGradientLinearLayout);
                }
            }
        } else {
            applyDefaultBackground(activity, backgroundGradientLinearLayout);
        }
        return color;
    }

    /**
     * Initialization of the default background color
     *
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     */
    public static void applyDefaultBackground(Activity activity, View backgroundGradientLinearLayout) {
        // This is the same gradient shape as the palette branches, but the base color comes from
        // the black_100 resource.
        backgroundGradientLinearLayout.setBackground(createGradientBackground(
                activity.getResources().getColor(R.color.black_100),
                activity.getResources().getInteger(R.integer.int_64),
                activity.getResources().getInteger(R.integer.int_255)));
    }

    /**
     * Create a gradient background. Alpha is define by a range, ie.
     * startAlpha to endAlpha (0 to 255) oriented vertically.
     *
     * @param color int
     * @return GradientDrawable
     */
    private static GradientDrawable createGradientBackground(int color, int startAlpha, int endAlpha) {

        // Only the RGB channels are kept, and the input color's own alpha is discarded. Example:
        // 0x80336699 with startAlpha 10 gives a top color of 0x0A336699.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int startColor = Color.argb(startAlpha, red, green, blue);
        int endColor = Color.argb(endAlpha, red, green, blue);
        // With TOP_BOTTOM, startAlpha applies at the top edge and endAlpha at the bottom edge.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor});
        // This keeps square corners so the gradient fills the view's bounds.
        gradientDrawable.setCornerRadius(0f);
        return gradientDrawable;
    }

    /**
     * This utility method helps to apply and set the palette effect and tints the Toolbar.
     * When generating the palette effect, it is possible that you will be unable to generate vibrant or muted color.
     * When unable to apply this palette, this method will help to apply an adequate default background palette.
     *
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @param collapsingToolbarLayout CollapsingToolbarLayout
     */
    public static void loadPaletteImage(final ImageView imageView,
                                        final Activity activity,
                                        final View backgroundGradientLinearLayout,
                                        final CollapsingToolbarLayout collapsingToolbarLayout,
                                        final int desiredHeightPixels,
                                        final int desiredWidthPixels) {
        // Exceptions thrown while building or starting the request are printed and swallowed. The
        // caller gets no signal.
        try {

            // This request is built from a color resource, not a URL. Its onError() path applies the
            // default theme and starts no further load, so it ends every fallback chain. The size
            // is passed as width then height, which is the reverse of the parameter order.
            Picasso.with(activity.getApplicationContext())
                    .load(activity.getResources().getColor(R.color.tan_input_100))
                    .resize(desiredWidthPixels, desiredHeightPixels)
                    .centerCrop()
                    .into(imageView, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            // The palette is read back from imageView, so its drawable must be a
                            // BitmapDrawable by the time onSuccess() runs.
                            applyPaletteToToolbarAsync(imageView, activity, backgroundGradientLinearLayout, collapsingToolbarLayout);
                        }

                        @Override
                        public void onError() {
                            applyDefaultTheme(activity, backgroundGradientLinearLayout, collapsingToolbarLayout);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This utility method helps to apply and set the palette effect and tints the Toolbar.
     * When generating the palette effect, it is possible that you will be unable to generate vibrant or muted color.
     * When unable to apply this palette, this method will help to apply an adequate default background palette.
     *
     * @param imageView ImageView
     * @param imageUrl String
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @param collapsingToolbarLayout CollapsingToolbarLayout
     */
    public static void loadImageWithBackground(final String imageUrl,
                                               final ImageView imageView,
                                               final Activity activity,
                                               final View backgroundGradientLinearLayout,
                                               final CollapsingToolbarLayout collapsingToolbarLayout,
                                               final int desiredHeightPixels,
                                               final int desiredWidthPixels) {
        try {

            // In onError(), this falls back to loadPaletteImage with the same size, which ends in the
            // default theme if that also fails.
            Picasso.with(activity.getApplicationContext())
                    .load(imageUrl)
                    .resize(desiredWidthPixels, desiredHeightPixels)
                    .centerCrop()
                    .into(imageView, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            applyPaletteToToolbarAsync(imageView, activity, backgroundGradientLinearLayout, collapsingToolbarLayout);
                        }

                        @Override
                        public void onError() {
                            loadPaletteImage(imageView, activity, backgroundGradientLinearLayout, collapsingToolbarLayout, desiredHeightPixels, desiredWidthPixels);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the image into the imageView and apply the background palette, without tinting a toolbar.
     *
     * @param imageUrl String
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @param desiredHeightPixels int
     * @param desiredWidthPixels int
     */
    public static void loadImage(final String imageUrl,
                                               final ImageView imageView,
                                               final Activity activity,
                                               final View backgroundGradientLinearLayout,
                                               final int desiredHeightPixels,
                                               final int desiredWidthPixels) {
        try {

            Picasso.with(activity.getApplicationContext().getApplicationContext())
                    .load(imageUrl)
                    .resize(desiredWidthPixels, desiredHeightPixels)
                    .centerCrop()
                    .into(imageView, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            applyPaletteBackgroundAsync(imageView, activity, backgroundGradientLinearLayout);
                        }

                        @Override
                        public void onError() {
                            loadPlaceholderImage(imageView, activity, backgroundGradientLinearLayout, desiredHeightPixels, desiredWidthPixels);

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This utility method helps to apply and set the palette effect and tints the Toolbar.
     * If an image from an imageUrl is not found, the fallback image will be loaded.
     *
     * @param imageUrl String
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @param collapsingToolbarLayout CollapsingToolbarLayout
     */
    public static void loadImageWithPaletteFallback(final String imageUrl,
                                                    final String fallbackImageUrl,
                                                    final int fallbackColor,
                                                    final ImageView imageView,
                                                    final Activity activity,
                                                    final View backgroundGradientLinearLayout,
                                                    final CollapsingToolbarLayout collapsingToolbarLayout,
                                                    final int desiredHeightPixels,
                                                    final int desiredWidthPixels) {
        try {

            // The chain runs imageUrl, then fallbackImageUrl with fallbackColor, then the color
            // placeholder with a palette, then the default theme. Each step starts only from onError(),
            // so there are at most three loads and no loop.
            Picasso.with(activity.getApplicationContext())
                    .load(imageUrl)
                    .resize(desiredWidthPixels, desiredHeightPixels)
                    .centerCrop()
                    .into(imageView, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            applyPaletteToToolbarAsync(imageView, activity, backgroundGradientLinearLayout, collapsingToolbarLayout);
                        }

                        @Override
                        public void onError() {
                            // The fallback image gets the fixed fallbackColor instead of a palette
                            // color.
                            loadImageWithToolbarColor(fallbackImageUrl,
                                    fallbackColor,
                                    imageView,
                                    activity,
                                    backgroundGradientLinearLayout,
                                    collapsingToolbarLayout,
                                    desiredHeightPixels,
                                    desiredWidthPixels);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downscale the image file in place when its pixel count exceeds the
     * threshold, then re-save it as a JPEG.
     *
     * @param internalStorageFilePath Internal system path
     * @param pixelThreshold Maximum number of pixels the saved image may have
     */
    public static void compressImageFile(String internalStorageFilePath, int pixelThreshold) {

        final String TAG = "ImageUtils";

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the decoder only fills outWidth and outHeight and returns no bitmap, so
        // no pixel memory is used for measuring.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(internalStorageFilePath, options);

        int scale = 1;

        // This finds the smallest scale whose pixel count fits. Example: a 4000x3000 image
        // (12,000,000 pixels) with a threshold of 1,000,000 stops at scale 4, because 12,000,000 /
        // 16 = 750,000.
        while (options.outWidth * options.outHeight * (1 / Math.pow(scale, 2)) > pixelThreshold) {
            scale++;
        }

        Bitmap compressedBitmap;

        if (scale > 1) {

            // Stepping back one scale keeps the decoded bitmap at or above the threshold. The
            // exact resize below then only shrinks it. In the example the scale becomes 3.
            scale--;
            options = new BitmapFactory.Options();
            // Each decoded side is reduced by roughly this factor, which cuts memory before the
            // exact resize.
            options.inSampleSize = scale;

            Bitmap scaledBitmap = BitmapFactory.decodeFile(internalStorageFilePath, options);

            int height = scaledBitmap.getHeight();
            int width = scaledBitmap.getWidth();

            Log.d(TAG, "1th scale operation dimensions - width: " + width + ", height: " + height);

            // Here x * y = pixelThreshold and x / y = width / height. Example: for 4:3 and a
            // threshold of 1,200,000, y = sqrt(900,000) ≈ 948.7 and x ≈ 1264.9.
            double y = Math.sqrt(pixelThreshold / (((double) width) / height));
            double x = (y / height) * width;

            // The (int) casts truncate, so the result lands at or just under the threshold.
            compressedBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int) x, (int) y, true);
            // The intermediate bitmap's pixels are released before the JPEG encode.
            scaledBitmap.recycle();
            System.gc();

        } else {
            // The image already fits, so it is decoded at full size. It is still re-encoded as
            // JPEG below.
            compressedBitmap = BitmapFactory.decodeFile(internalStorageFilePath);
        }

        try {
            // This overwrites the source path in place.
            FileOutputStream outputStream = new FileOutputStream(internalStorageFilePath);
            // JPEG at quality 85 is lossy. Every call re-encodes the file, even when no scaling
            // was needed.
            compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Helper methods **/

    /**
     * Generate a palette from the image asynchronously and apply its vibrant swatch color,
     * or else its muted swatch color, to the background gradient and to the
     * CollapsingToolbarLayout.
     * <p/>
     * An image may not have an available palette color to detect. In that case the
     * default theme is applied.
     *
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @param collapsingToolbarLayout CollapsingToolbarLayout
     */
    private static void applyPaletteToToolbarAsync(ImageView imageView,
                                                   Activity activity,
                                                   View backgroundGradientLinearLayout,
                                                   CollapsingToolbarLayout collapsingToolbarLayout) {

        // The palette is generated asynchronously, and the result arrives in the callback. The
        // drawable must be a BitmapDrawable. If the palette is null or has neither swatch, the
        // default theme is applied to both views.
        Palette.generateAsync(((BitmapDrawable) imageView.getDrawable()).getBitmap(),
                new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        if (palette != null) {
                            Palette.Swatch vibrantSegment = palette.getVibrantSwatch();
                            if (vibrantSegment != null) {
                                backgroundGradientLinearLayout.setBackground(
                                        createGradientBackground(
                                                vibrantSegment.getRgb(),
                                                activity.getResources().getInteger(R.integer.int_64),
                                                activity.getResources().getInteger(R.integer.int_255)));
                                // The palette branches give the toolbar a flat scrim color, while
                                // applyDefaultTheme gives it a gradient drawable.
                                collapsingToolbarLayout.setContentScrimColor(vibrantSegment.getRgb());
                            } else {
                                Palette.Swatch mutedSegment = palette.getMutedSwatch();
                                if (mutedSegment != null) {
                                    backgroundGradientLinearLayout.setBackground(
                                            createGradientBackground(
                                                    mutedSegment.getRgb(),
                                                    activity.getResources().getInteger(R.integer.int_64),
                                                    activity.getResources().getInteger(R.integer.int_255)));
                                    collapsingToolbarLayout.setContentScrimColor(mutedSegment.getRgb());
                                } else {
                                    applyDefaultTheme(activity,
                                            backgroundGradientLinearLayout,
                                            collapsingToolbarLayout);
                                }
                            }
                        } else {
                            applyDefaultTheme(activity,
                                    backgroundGradientLinearLayout,
                                    collapsingToolbarLayout);
                        }
                    }
                });
    }

    /**
     * Load an image into the ImageView and, once it has loaded, apply the given
     * toolbarColor to the background gradient and the toolbar. If the image fails
     * to load, the placeholder palette image is loaded instead.
     *
     * @param imageUrl String
     * @param toolbarColor int
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @param collapsingToolbarLayout CollapsingToolbarLayout
     */
    private static void loadImageWithToolbarColor(final String imageUrl,
                                                  final int toolbarColor,
                                                  final ImageView imageView,
                                                  final Activity activity,
                                                  final View backgroundGradientLinearLayout,
                                                  final CollapsingToolbarLayout collapsingToolbarLayout,
                                                  final int desiredHeightPixels,
                                                  final int desiredWidthPixels) {
        try {

            // In onSuccess() this applies toolbarColor as-is, with no palette generated. In onError() it
            // continues to loadPaletteImage.
            Picasso.with(activity.getApplicationContext())
                    .load(imageUrl)
                    .resize(desiredWidthPixels, desiredHeightPixels)
                    .centerCrop()
                    .into(imageView, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            backgroundGradientLinearLayout.setBackground(
                                    createGradientBackground(
                                            toolbarColor,
                                            activity.getResources().getInteger(R.integer.int_64),
                                            activity.getResources().getInteger(R.integer.int_255)));
                            collapsingToolbarLayout.setContentScrimColor(toolbarColor);
                        }

                        @Override
                        public void onError() {
                            loadPaletteImage(imageView, activity, backgroundGradientLinearLayout, collapsingToolbarLayout, desiredHeightPixels, desiredWidthPixels);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate a palette from the image asynchronously and apply its vibrant swatch color,
     * or else its muted swatch color, to the background gradient.
     *
     * An image may not have an available palette color to detect. In that case the
     * default background is applied.
     *
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     */
    private static void applyPaletteBackgroundAsync(ImageView imageView, Activity activity, View backgroundGradientLinearLayout) {
        // This is the toolbar-free counterpart of applyPaletteToToolbarAsync. When no swatch is
        // found it falls back to applyDefaultBackground.
        Palette.generateAsync(((BitmapDrawable) imageView.getDrawable()).getBitmap(),
                new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        if (palette != null) {
                            Palette.Swatch vibrantSegment = palette.getVibrantSwatch();
                            if (vibrantSegment != null) {
                                backgroundGradientLinearLayout.setBackground(
                                        createGradientBackground(
                                                vibrantSegment.getRgb(),
                                                activity.getResources().getInteger(R.integer.int_64),
                                                activity.getResources().getInteger(R.integer.int_255)));
                            } else {
                                Palette.Swatch mutedSegment = palette.getMutedSwatch();
                                if (mutedSegment != null) {
                                    backgroundGradientLinearLayout.setBackground(
                                            createGradientBackground(
                                                    mutedSegment.getRgb(),
                                                    activity.getResources().getInteger(R.integer.int_64),
                                                    activity.getResources().getInteger(R.integer.int_255)));
                                } else {
                                    applyDefaultBackground(activity, backgroundGradientLinearLayout);
                                }
                            }
                        } else {
                            applyDefaultBackground(activity, backgroundGradientLinearLayout);
                        }
                    }
                });
    }

    /**
     * Apply the default color theme and background color. When loading an image, if
     * it was not found or another error occurs, the default theme will be loaded.
     *
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     * @param collapsingToolbarLayout CollapsingToolbarLayout
     */
    private static void applyDefaultTheme(Activity activity,
                                          View backgroundGradientLinearLayout,
                                          CollapsingToolbarLayout collapsingToolbarLayout) {
        backgroundGradientLinearLayout.setBackground(createGradientBackground(
                activity.getResources().getColor(R.color.black_100),
                activity.getResources().getInteger(R.integer.int_64),
                activity.getResources().getInteger(R.integer.int_255)));
        // A second GradientDrawable instance is created instead of sharing the background's. This
        // is because one drawable attached to two views would share bounds and state.
        collapsingToolbarLayout.setContentScrim(createGradientBackground(
                activity.getResources().getColor(R.color.black_100),
                activity.getResources().getInteger(R.integer.int_64),
                activity.getResources().getInteger(R.integer.int_255)));
    }

    /**
     * Load a placeholder image for our image into the ImageView. Once the placeholder image has been set,
     * apply the palette color.
     *
     * @param imageView ImageView
     * @param activity Activity
     * @param backgroundGradientLinearLayout View
     */
    private static void loadPlaceholderImage(final ImageView imageView, final Activity activity, final View backgroundGradientLinearLayout, final int desiredHeightPixels, final int desiredWidthPixels) {
        try {
            // In onSuccess(), the palette comes from this color placeholder. In onError(), only the default
            // background is applied, which ends the chain started in loadImage.
            Picasso.with(activity.getApplicationContext())
                    .load(activity.getResources().getColor(R.color.tan_input_100))
                    .resize(desiredWidthPixels, desiredHeightPixels)
                    .centerCrop()
                    .into(imageView, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            applyPaletteBackgroundAsync(imageView, activity, backgroundGradientLinearLayout);
                        }

                        @Override
                        public void onError() {
                            applyDefaultBackground(activity, backgroundGradientLinearLayout);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
