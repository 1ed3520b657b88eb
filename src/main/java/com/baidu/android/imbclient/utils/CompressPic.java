/*
 * getCompressThumbnail works in two steps. A power-of-two inSampleSize from
 * computeSampleSizeLarger shrinks the picture cheaply during decoding, then resizeBitmapByScale
 * trims whatever is still over 1280 px. genCompressThumbFilePath names a fresh destination for the
 * copy.
 */
package com.baidu.android.imbclient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downscaling of pictures: decode sample sizes, bitmap resizing and the reduced copy of a picture
 * that is uploaded in place of the original.
 */
public class CompressPic {
    private static final String TAG = "CompressPic";

    /**
     * Longest side, in pixels, of the uploaded copy.
     */
    private static final int UPLOAD_MAX_SIDE = 1280;

    /**
     * The largest power of two that still decodes at least at the given scale (scale <= 1), e.g.
     * 0.3 gives 2 and 0.05 gives 16; never less than 1.
     */
    public static int computeSampleSizeLarger(float scale) {
        // floor(1 / scale) is the largest whole reduction that keeps the scale, and the loop takes
        // the largest power of two not above it: 0.25 gives 4, and 1 gives 1.
        int initial = (int) Math.floor(1f / scale);
        int size = 1;
        while (size * 2 <= initial) {
            size *= 2;
        }
        return size;
    }

    /**
     * The bitmap scaled by scale; the source itself when the size would not change. With recycle,
     * a replaced source is recycled.
     */
    public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
        // Rounded and at least 1 px, so a tiny scale never asks for a zero-sized bitmap.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // On an unchanged size the source is returned and kept, even with recycle.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap target = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can hand back the source itself; recycling it then would free the
        // result.
        if (recycle && target != bitmap) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * Where the reduced copy of srcPath goes: the message directory, never srcPath itself.
     */
    public static String genCompressThumbFilePath(String srcPath) {
        // The current time keeps repeated compressions of one file apart; the source name is kept,
        // with .jpg appended.
        return Utils.getMsgStorageDir() + File.separator + "compress_" + System.currentTimeMillis()
                + "_" + new File(srcPath).getName() + ".jpg";
    }

    /**
     * Writes a JPEG of srcPath, its longest side at most 1280 px, to dstPath. False when the
     * source cannot be decoded or the copy cannot be written.
     */
    public static boolean getCompressThumbnail(String srcPath, String dstPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: no pixels are loaded, only outWidth and outHeight.
        BitmapFactory.decodeFile(srcPath, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        // A source that does not decode leaves no positive size.
        if (longest <= 0) {
            return false;
        }
        // Example: 4000 x 3000 gives scale 0.32 and sample size 2, so a 2000 x 1500 bitmap is
        // decoded; the resize below takes it to 1280 x 960.
        float scale = Math.min(1f, (float) UPLOAD_MAX_SIDE / longest);
        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSizeLarger(scale);
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return false;
        }
        // Sampling only halves, so the decoded side can still be over 1280 px.
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > UPLOAD_MAX_SIDE) {
            bitmap = resizeBitmapByScale(bitmap, (float) UPLOAD_MAX_SIDE / side, true);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstPath);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, ImageUtil.QUALITY_HIGH, out);
        } catch (IOException e) {
            Log.e(TAG, "getCompressThumbnail", e);
            return false;
        } finally {
            // Recycled on every path once the attempt is over.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "getCompressThumbnail close", e);
                }
            }
        }
    }
}
