/*
 * Loads an image with Glide and blurs it by shrinking it, then running a box blur across rows and
 * then columns. loadImageByBlur passes BlurTransformation(25, 4), and Glide calls transform with
 * the decoded bitmap. equals, hashCode and updateDiskCacheKey all derive from radius and sampling,
 * so Glide's memory and disk caches tell different settings apart. The blurred bitmap keeps the
 * reduced size, and the ImageView scales it when drawing.
 */
package com.pelraren.uttils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;

import java.security.MessageDigest;

public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /** Loads url (web address or local path) into imageView, blurred. */
    public void loadImageByBlur(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 4)))
                .into(imageView);
    }

    /** Scales the image down by sampling, then box-blurs it with the given radius. */
    static class BlurTransformation extends BitmapTransformation {
        private static final String ID = "com.pelraren.uttils.ImageLoader.BlurTransformation";
        private final int radius;
        private final int sampling;

        BlurTransformation(int radius, int sampling) {
            this.radius = radius;
            this.sampling = sampling;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Example: a 1000x600 bitmap with sampling 4 becomes 250x150. Math.max keeps each side
            // at least 1 pixel.
            int width = Math.max(1, toTransform.getWidth() / sampling);
            int height = Math.max(1, toTransform.getHeight() / sampling);
            Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            // The radius is scaled to the small bitmap: 25 / 4 + 1 = 7 pixels. It is capped at the
            // longer side, so a window never needs more than one whole line.
            int r = Math.min(radius / sampling + 1, Math.max(width, height));
            // A horizontal pass and then a vertical pass over the same array average a box of
            // (2r+1) by (2r+1) pixels at far lower cost than a 2D window.
            blur(pixels, width, height, r, true);
            blur(pixels, width, height, r, false);
            // The pooled bitmap is ARGB_8888 to match the packed ints from getPixels, and
            // setPixels then overwrites every pixel of it.
            Bitmap out = pool.get(width, height, Bitmap.Config.ARGB_8888);
            out.setPixels(pixels, 0, width, 0, 0, width, height);
            return out;
        }

        /** One pass of a box blur along rows (horizontal) or columns. */
        private static void blur(int[] pixels, int width, int height, int r, boolean horizontal) {
            int lines = horizontal ? height : width;
            int length = horizontal ? width : height;
            // Each line is copied out first because the pass writes its results back into pixels.
            // Reading from the copy keeps averaged values out of the windows that follow.
            int[] line = new int[length];
            for (int l = 0; l < lines; l++) {
                for (int i = 0; i < length; i++) {
                    line[i] = pixels[horizontal ? l * width + i : i * width + l];
                }
                for (int i = 0; i < length; i++) {
                    int a = 0, red = 0, green = 0, blue = 0, n = 0;
                    // The window is clipped at both ends, and n counts only the pixels summed. So
                    // edge pixels average fewer neighbours; with r = 7, i = 0 uses pixels 0 to 7,
                    // so n = 8.
                    for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                        int c = line[k];
                        // The unsigned shift takes alpha without sign extension; the other
                        // channels are masked to 0 to 255.
                        a += c >>> 24;
                        red += (c >> 16) & 0xff;
                        green += (c >> 8) & 0xff;
                        blue += c & 0xff;
                        n++;
                    }
                    // Each channel average uses integer division, which truncates, and the
                    // channels are repacked in ARGB order.
                    pixels[horizontal ? l * width + i : i * width + l] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Two instances are equal when both radius and sampling match, which lets Glide reuse
            // a cached result.
            return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius
                    && ((BlurTransformation) o).sampling == sampling;
        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals, so equal transformations always share a hash.
            return ID.hashCode() + radius * 1000 + sampling * 10;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The disk cache key joins the class ID, radius and sampling, so results from other
            // settings are stored apart.
            messageDigest.update((ID + radius + sampling).getBytes());
        }
    }
}
