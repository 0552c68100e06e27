/*
 * Loads images from a file name or a byte array, scales them to fit a maximum box and center-crops
 * them to a square. Both loaders first call readSampleOptions, which decodes only the bounds from
 * the first 32 KB to get the original size and an inSampleSize. They then run the full decode with
 * those options and pass the bitmap to scaleBitmap, which resizes from the original size and then
 * calls cropToSquare. Each replaced bitmap is recycled, and failures in decoding or scaling return
 * null.
 */
package com.ralbenex.mp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

public abstract class BitmapLoader {
    /**
     * Both sides of the crop equal min(w, h), and the offsets center it. For example, 200x100
     * gives a 100x100 cut starting at x = 50. The source is returned as it is when both offsets
     * are 1 or less, so a 103x100 image (offset 1) stays 103x100.
     */
    public static Bitmap cropToSquare(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();

        int side = Math.min(h, w);

        int cropHeight = h;
        if (h > w) {
            cropHeight = h - (h - w);
        }

        int cropW = (w - h) / 2;
        int cropH = (h - w) / 2;

        cropW = Math.max(cropW, 0);
        cropH = Math.max(cropH, 0);

        if ((cropW > 1) || (cropH > 1)) {
            return Bitmap.createBitmap(src, cropW, cropH, side, cropHeight);
        } else {
            return src;
        }
    }

    /**
     * The file is opened twice: once inside readSampleOptions for the bounds, and again here for
     * the full decode. openStream must therefore give a fresh stream at the start of the file each
     * time.
     */
    public static Bitmap loadScaledFile(String name, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = readSampleOptions(name, null, maxWidth, maxHeight);
        if (opts == null) {
            return null;
        }

        AppUtil.Pair pair = FileUtil.openStream(name);
        if (pair == null) {
            return null;
        }

        FileInputStream stream = (FileInputStream) pair.first;
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeStream(stream, null, opts);
        } catch (Throwable e) {
            try {
                stream.close();
            } catch (Throwable e2) {
                e2.printStackTrace();
                return null;
            }
            e.printStackTrace();
            return null;
        }

        // Scaling runs before the stream is closed. A failed close returns null even though a
        // bitmap was decoded.
        result = scaleBitmap(opts, result, maxWidth, maxHeight);

        try {
            stream.close();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Only the first 32 KB of buf is used for the bounds pass, but the whole array is decoded
     * here.
     */
    public static Bitmap decodeScaledBytes(byte[] buf, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = readSampleOptions(null, buf, maxWidth, maxHeight);

        if (opts == null) {
            return null;
        }

        Bitmap result = null;
        try {
            result = BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        result = scaleBitmap(opts, result, maxWidth, maxHeight);
        return result;
    }

    /**
     * The smaller of the two ratios is applied to both axes, so the result fits in the box and
     * keeps its aspect ratio. It is computed from opts.outWidth/outHeight, the size before
     * sampling. For example, 1000x500 into 200x200 gives ratios 0.2 and 0.4, so the result is
     * 200x100, which is then cropped to 100x100. Ratios above 1 enlarge small images. The passed
     * bitmap is recycled whenever a new one replaces it, or when scaling throws, so callers must
     * not use it afterwards.
     */
    public static Bitmap scaleBitmap(BitmapFactory.Options opts, Bitmap result, int maxWidth, int maxHeight) {
        if (result == null) {
            return null;
        }

        float xScale = (float) maxWidth / opts.outWidth;
        float yScale = (float) maxHeight / opts.outHeight;

        if (xScale < yScale) {
            yScale = xScale;
        } else if (yScale < xScale) {
            xScale = yScale;
        }

        int w = Math.round(opts.outWidth * xScale);
        int h = Math.round(opts.outHeight * yScale);

        Bitmap scaled = null;
        try {
            scaled = Bitmap.createScaledBitmap(result, w, h, true);
        } catch (Throwable e) {
            result.recycle();
            e.printStackTrace();
            return null;
        }

        if (scaled != result) {
            result.recycle();
            result = scaled;
        }

        scaled = null;
        try {
            // A crop failure is only logged, and the scaled bitmap without the crop is returned.
            scaled = cropToSquare(result);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if ((scaled != null) && (scaled != result)) {
            result.recycle();
            result = scaled;
        }

        return result;
    }

    /**
     * Returns null when either view size is 0, when no bytes could be read (no name and no buf, an
     * empty file or an empty array), or when the bounds decode reports a zero size. Only up to 32
     * KB is examined, so the image header must lie within that prefix. The file path uses a single
     * read call, which may fill less than the buffer.
     */
    public static BitmapFactory.Options readSampleOptions(String name, byte[] buf, int viewWidth, int viewHeight) {
        if ((viewWidth == 0) || (viewHeight == 0)) {
            return null;
        }

        final int bufSize = 32 * 1024;//32 Kbytes

        int bufLen = 0;

        if (name != null) {
            AppUtil.Pair pair = FileUtil.openStream(name);
            if (pair == null) {
                return null;
            }

            FileInputStream stream = (FileInputStream) pair.first;
            File file = (File) pair.second;

            byte[] tmp = null;
            try {
                long fileLen;
                if (file != null) {
                    fileLen = file.length();
                } else {
                    fileLen = stream.getChannel().size();
                }

                if (fileLen > bufSize) {
                    fileLen = bufSize;
                }

                tmp = new byte[(int) fileLen];

                bufLen = stream.read(tmp);
            } catch (Throwable e) {
                try {
                    stream.close();
                } catch (Throwable e2) {
                    e2.printStackTrace();
                    return null;
                }
                e.printStackTrace();
                return null;
            }

            try {
                stream.close();
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }

            buf = tmp;
        } else if (buf != null) {
            bufLen = Math.min(buf.length, bufSize);
        }

        if (bufLen <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeByteArray(buf, 0, bufLen, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        options.inJustDecodeBounds = false;
        if ((options.outWidth == 0) || (options.outHeight == 0)) {
            return null;
        }

        float xScale = (float) options.outWidth / viewWidth;
        float yScale = (float) options.outHeight / viewHeight;

        // Adding 0.25 before flooring rounds ratios from .75 upward. For example, 4000x3000 into
        // 1000x1000 gives max(4, 3) + 0.25, which floors to 4. A ratio of 1.75 gives 2. A ratio
        // below 0.75 gives 0, which is raised to 1.
        options.inSampleSize = (int) Math.floor(Math.max(xScale, yScale) + 0.25f);

        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }

        return options;
    }
}
