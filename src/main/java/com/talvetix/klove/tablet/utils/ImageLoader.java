/*
 * Both maps are shared between the calling thread and up to three pool threads, so both are
 * synchronized. The handler posts finished bitmaps back to the thread that built the loader, so
 * that thread must have a looper. A view's entry in imageViews is overwritten on every request,
 * and the posted result checks it, so only the latest URL for a view is applied.
 */
package com.talvetix.klove.tablet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.talvetix.klove.tablet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows album art: the placeholder at once, then the image fetched off the main thread, kept in
 * memory and in a file of the cache folder named after the URL.
 */
public class ImageLoader {
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The URL each view waits for, so a late image does not replace a newer one.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler();
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = context.getCacheDir();
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The placeholder replaces any earlier image at once; a null or empty URL leaves it in
        // place and starts no download.
        imageView.setImageResource(R.drawable.no_artwork);
        if (url == null || url.length() == 0) {
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                final Bitmap loaded = getBitmap(url);
                if (loaded != null) {
                    memoryCache.put(url, loaded);
                    handler.post(new Runnable() {
                        public void run() {
                            if (url.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(loaded);
                            }
                        }
                    });
                }
            }
        });
    }

    private Bitmap getBitmap(String url) {
        // The cache file is named by the URL's hashCode, so an existing file is decoded without a
        // download, even after a restart.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        if (!file.exists()) {
            try {
                InputStream is = new URL(url).openStream();
                OutputStream os = new FileOutputStream(file);
                Utils.CopyStream(is, os);
                os.close();
                is.close();
            } catch (Exception e) {
                // Removing the file keeps a partly written copy from being decoded later, so the
                // next request downloads it again.
                file.delete();
                return null;
            }
        }
        // decodeFile yields null for data it cannot decode; then nothing is cached and the
        // placeholder stays.
        return BitmapFactory.decodeFile(file.getPath());
    }
}
