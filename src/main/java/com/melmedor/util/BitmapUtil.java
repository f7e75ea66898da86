/*
 * Bitmap helpers: center-crop then scale, a two-pass box blur, drawable rasterising, and JPEG
 * saving into the upload folder.
 */
package com.melmedor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * In each pass an output pixel averages up to 2*8+1 = 17 neighbours, fewer near the edges.
     */
    private static final int BLUR_RADIUS = 8;

    /**
     * 从中间裁出 w:h 比例的部分，再缩放到 w x h
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int w, int h) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int cw = bw;
        // The full width is tried first; if the matching height exceeds the bitmap, the full
        // height is used instead. E.g. a 400x300 bitmap cropped to 100x100 gives ch 400 > 300, so
        // a 300x300 square at x offset 50, y 0.
        int ch = bw * h / w;
        if (ch > bh) {
            ch = bh;
            cw = bh * w / h;
        }
        // Keeps the crop at least one pixel when integer division rounds to zero, since
        // createBitmap rejects a zero size.
        cw = Math.max(1, cw);
        ch = Math.max(1, ch);
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bw - cw) / 2, (bh - ch) / 2, cw, ch);
        return Bitmap.createScaledBitmap(cropped, w, h, true);
    }

    /**
     * 横竖两次均值模糊，返回新的bitmap
     */
    public static Bitmap blurBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass runs along rows into temp and the second along columns back into pixels,
        // giving a square box blur.
        blur(pixels, temp, h, w, w, 1);
        blur(temp, pixels, w, h, 1, w);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    // 对 lines 条长为 length 的像素线求均值；lineStep 为线之间的间隔，step 为线内相邻像素的间隔
    private static void blur(int[] in, int[] out, int lines, int length, int lineStep, int step) {
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped to the line and n counts the pixels actually summed; e.g.
                // at i = 0 it covers k = 0..8, so n = 9.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int p = in[l * lineStep + k * step];
                    // The unsigned shift keeps alpha in 0..255 instead of giving a negative value.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static Bitmap drawableToBitamp(Drawable drawable) {
        // Drawables without an intrinsic size report -1, and a 1x1 bitmap is used in that case.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 把bitmap存为上传目录下的JPEG文件，返回其路径
     */
    public static String saveFile(Bitmap bitmap, String fileName) throws IOException {
        File folder = new File(FileUtil.getMelmedorUploadPath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        // An existing file with the same name is overwritten.
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.flush();
        out.close();
        return file.getPath();
    }
}
