/*
 * Helpers for avatar images. cropImageIntent asks a crop activity for a small square bitmap,
 * createCirclImage turns a bitmap into a circle with transparent corners, and saveBitmap2File
 * writes a bitmap as JPEG into the cache directory. Each helper stands alone and keeps no state.
 */
package com.mellador.teaching.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪、圆形处理与保存。
 */
public class BitmapUtil
{
    /** 系统裁剪：1:1，输出 size×size，结果位图放在返回 Intent 的 "data" 中 **/
    public static Intent cropImageIntent(Uri uri, int size)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // return-data puts the bitmap itself in the result intent, which suits only small output
        // sizes because the whole bitmap travels inside the intent.
        intent.putExtra("return-data", true);
        return intent;
    }

    /** 取位图中央的正方形，裁成圆形，圆外透明 **/
    public static Bitmap createCirclImage(Bitmap source)
    {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN draws the source only where the circle was already painted and leaves everything
        // outside transparent, so it must be set after drawCircle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the crop: a 300x200 source gives size 200, left 50 and top 0.
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size),
                new Rect(0, 0, size, size), paint);
        return target;
    }

    /** 以JPEG保存到应用缓存目录，返回文件路径 **/
    public static String saveBitmap2File(Context context, Bitmap bitmap, String name)
            throws IOException
    {
        File file = new File(context.getCacheDir(), name);
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos))
            {
                throw new IOException("图片保存失败");
            }
        } finally
        {
            fos.close();
        }
        return file.getAbsolutePath();
    }
}
