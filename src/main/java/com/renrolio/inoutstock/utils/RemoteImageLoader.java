/*
 * Loads thumbnails into ImageViews from a local file or a server asset path. load uses a local
 * File when one exists, otherwise it builds a URL through WmsApi, and that string serves as both
 * the view tag and the cache key. Decoding runs on a shared two-thread pool, bitmaps are capped at
 * 512 pixels per side and kept in a process-wide LRU cache, and results are posted to the main
 * thread only if the view still carries the same tag. showPreview reuses load inside a simple
 * dialog.
 */
package com.renrolio.inoutstock.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.sync.net.WmsApi;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RemoteImageLoader {
    /**
     * The capacity and sizeOf are both in kilobytes, so the cache holds about 8 MB of decoded
     * pixels. A 512×384 ARGB bitmap counts as 786432 / 1024 = 768.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value == null ? 0 : value.getByteCount() / 1024;
        }
    };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RemoteImageLoader() {
    }

    public static String resolveUrl(Context context, String path) {
        // A blank path gives an empty string, which load treats as no image.
        if (path == null || path.trim().isEmpty()) {
            return "";
        }
        Context app = context.getApplicationContext();
        return WmsApi.get(app).buildAssetUrl(SyncPrefs.getBaseUrl(app), path);
    }

    public static void load(ImageView target, String pathOrUrl) {
        if (target == null) {
            return;
        }
        // The view is modified directly, so this must be called on the main thread.
        String path = pathOrUrl == null ? "" : pathOrUrl.trim();
        File localFile = resolveLocalFile(target.getContext(), path);
        // The file: prefix keeps local keys apart from server URLs in the cache and the tag.
        String url = localFile == null ? resolveUrl(target.getContext(), path) : "file:" + localFile.getAbsolutePath();
        // The tag records which image this view now wants. An earlier request for a recycled view
        // then finds a different tag and is dropped.
        target.setTag(url);
        target.setImageDrawable(null);
        // A light grey placeholder shows until a bitmap arrives, and stays if loading fails.
        target.setBackgroundColor(0xFFE9EDF1);
        if (url.isEmpty()) {
            target.setVisibility(View.GONE);
            return;
        }
        target.setVisibility(View.VISIBLE);
        // A cache hit is applied synchronously, without using the worker pool.
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                byte[] bytes = null;
                Bitmap bitmap;
                if (localFile != null) {
                    bitmap = decodeSampledFile(localFile, 512);
                } else {
                    Context app = target.getContext().getApplicationContext();
                    bytes = WmsApi.get(app).getBytes(SyncPrefs.getBaseUrl(app), url);
                    bitmap = decodeSampledBytes(bytes, 512);
                }
                // A failed decode or download leaves the placeholder in place. Exceptions are
                // swallowed below for the same effect.
                if (bitmap == null) {
                    return;
                }
                CACHE.put(url, bitmap);
                // Only apply if the view has not been rebound to another image meanwhile
                MAIN.post(() -> {
                    if (url.equals(target.getTag())) {
                        target.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    private static File resolveLocalFile(Context context, String path) {
        if (path == null || path.isEmpty()
                || path.startsWith("http://")
                || path.startsWith("https://")
                || path.startsWith("content://")) {
            return null;
        }
        File file = null;
        if (path.startsWith("file://")) {
            String filePath = Uri.parse(path).getPath();
            if (filePath != null) {
                file = new File(filePath);
            }
        } else {
            // Other paths are tried first under the external files directory and then as given.
            // Only an existing regular file is returned.
            File base = context.getExternalFilesDir(null);
            if (base != null) {
                String relative = path.startsWith("/") ? path.substring(1) : path;
                file = new File(base, relative);
            }
            if (file == null || !file.exists()) {
                file = new File(path);
            }
        }
        return file != null && file.exists() && file.isFile() ? file : null;
    }

    private static Bitmap decodeSampledFile(File file, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = sampledOptions(bounds.outWidth, bounds.outHeight, maxSize);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static Bitmap decodeSampledBytes(byte[] bytes, int maxSize) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = sampledOptions(bounds.outWidth, bounds.outHeight, maxSize);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static BitmapFactory.Options sampledOptions(int width, int height, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // Doubling stops once both sides are at most maxSize: 2048×1536 with 512 gives 4 and
        // decodes 512×384. A failed bounds pass leaves -1 sizes and a sample of 1.
        while (width / sample > maxSize || height / sample > maxSize) {
            sample *= 2;
        }
        options.inSampleSize = Math.max(1, sample);
        return options;
    }

    /**
     * The dialog appears at once, and the image fills in when load finishes. Blank input shows
     * nothing.
     */
    public static void showPreview(Context context, String pathOrUrl) {
        String path = pathOrUrl == null ? "" : pathOrUrl.trim();
        if (path.isEmpty()) {
            return;
        }
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setMinimumHeight(240);
        image.setPadding(12, 12, 12, 12);
        image.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(image)
                .setPositiveButton("关闭", null)
                .create();
        load(image, path);
        dialog.show();
    }
}
