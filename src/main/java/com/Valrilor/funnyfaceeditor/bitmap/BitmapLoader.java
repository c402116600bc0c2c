/*
 * Loads a picture from an asset, a file path or a resource by wrapping each as a Source, so one
 * shared routine runs two decode passes. The first pass reads only the picture's dimensions. The
 * second pass decodes the pixels at a sample size that keeps them within maxSize[0] by maxSize[1].
 * Each Source is called twice with the same options object.
 */
package com.Valrilor.funnyfaceeditor.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Decodes pictures sampled down to fit a maximum size; null where a picture can't be decoded. */
public class BitmapLoader {
    private interface Source {
        Bitmap decode(BitmapFactory.Options options) throws IOException;
    }

    public static Bitmap decodeAsset(final Context context, int[] maxSize, final String assetPath) {
        return decode(maxSize, new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) throws IOException {
                // Opens a new stream on each call and closes it in finally, so both passes read
                // the asset from its start.
                InputStream stream = context.getAssets().open(assetPath);
                try {
                    return BitmapFactory.decodeStream(stream, null, options);
                } finally {
                    stream.close();
                }
            }
        });
    }

    public static Bitmap decodeFile(Context context, int[] maxSize, final String path) {
        return decode(maxSize, new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) {
                return BitmapFactory.decodeFile(path, options);
            }
        });
    }

    public static Bitmap decodeResource(final Context context, int[] maxSize, final int resId) {
        return decode(maxSize, new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) {
                return BitmapFactory.decodeResource(context.getResources(), resId, options);
            }
        });
    }

    // Reads the size first, then decodes with the smallest power-of-two sampling that fits maxSize
    private static Bitmap decode(int[] maxSize, Source source) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The return value is ignored because this pass only fills in outWidth and outHeight.
            source.decode(options);

            int sampleSize = 1;
            // Uses integer division, so 4000x3000 with maxSize {1000, 1000} tries 4000, then 2000,
            // then 1000, which is not over the limit, and ends at 4, giving 1000x750.
            while (options.outWidth / sampleSize > maxSize[0]
                    || options.outHeight / sampleSize > maxSize[1]) {
                sampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return source.decode(options);
        } catch (IOException | OutOfMemoryError e) {
            // Running out of memory while decoding a large picture also yields null.
            return null;
        }
    }
}
