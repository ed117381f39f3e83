/*
 * Fetches icon images over HTTP, caches their bytes in files named by the SHA-1 hex of the icon
 * URL, and decodes them into bitmaps sized for display. writeFile and removeCachedFile both derive
 * the name from url.toString(), so a cached file is found again only when the same URL text is
 * given. Read, write and download failures are logged and turn into null or a no-op rather than
 * being thrown. readFile and downloadBytes share readAll to drain a stream into a byte array.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Icon download, file cache and decoding helpers.
 */
public final class IconFileUtils {

    private static final String TAG = IconFileUtils.class.getSimpleName();

    private IconFileUtils() {
    }

    /**
     * Gets the cache file name for a URL.
     * @param url icon URL
     * @return SHA-1 hex of the URL
     */
    public static String toFileName(String url) {
        return Utils.encodeToSha1(url);
    }

    /**
     * Reads a whole file.
     * @param file file to read
     * @return file bytes, or null when the file is missing or can't be read
     */
    public static byte[] readFile(File file) {
        // A missing path and a directory both give null without opening a stream.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            Logger.error(TAG, e, "Failed to read {0}", file);
            return null;
        }
    }

    /**
     * Writes the bytes to the cache file of the URL.
     * @param dir cache directory
     * @param bytes bytes to write
     * @param url icon URL
     */
    public static void writeFile(File dir, byte[] bytes, URL url) {
        File file = new File(dir, toFileName(url.toString()));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Logger.error(TAG, e, "Failed to write {0}", file);
        }
    }

    /**
     * Removes the cache file of the URL.
     * @param dir cache directory
     * @param url icon URL
     */
    public static void removeCachedFile(File dir, URL url) {
        new File(dir, toFileName(url.toString())).delete();
    }

    /**
     * Downloads the bytes of a URL with a GET request.
     * @param url URL to download
     * @return bytes, or null when the answer is not 200 or the download fails
     */
    public static byte[] downloadBytes(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // getResponseCode sends the request, and any status but 200, 204 and 3xx included,
            // gives null.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.debug(TAG, "Download of {0} answered {1}", url, code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            }
        } catch (Exception e) {
            // Catching Exception also covers the ClassCastException a non-HTTP URL raises at the
            // cast, so every failure ends as null.
            Logger.debug(TAG, e, "Failed to download {0}", url);
            return null;
        } finally {
            // disconnect runs on every path, after the inner try has already closed the stream.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Decodes an image, scaled so that its larger side is pixelSize.
     * @param bytes image bytes
     * @param pixelSize size in pixels
     * @param context Android context, gives the display density of the bitmap
     * @return bitmap, or null when the bytes can't be decoded
     */
    public static Bitmap decodeBitmap(byte[] bytes, int pixelSize, Context context) {
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) {
            return null;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int max = Math.max(width, height);
        // Both sides are scaled by pixelSize / max, which keeps the aspect ratio and also enlarges
        // small images; e.g. 200x100 with pixelSize 50 gives 50 by 25.
        if (max != pixelSize) {
            // Float math avoids integer truncation, and Math.max keeps each side at least 1:
            // 1000x1 scaled to 50 gives round(0.05) = 0, raised to 1, because createScaledBitmap
            // rejects a zero size.
            int scaledWidth = Math.max(1, Math.round((float) width * pixelSize / max));
            int scaledHeight = Math.max(1, Math.round((float) height * pixelSize / max));
            bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
        }
        // Tagging the bitmap with the display density keeps it from being rescaled again when it
        // is drawn at that density.
        bmp.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        return bmp;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
