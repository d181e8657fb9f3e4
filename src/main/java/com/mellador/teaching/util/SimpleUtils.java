/*
 * Assorted static helpers built around the download directory layout. getDownloadDir resolves or
 * creates a per-user directory under the app's external files directory, and createDownloadDir and
 * deleteDownloadDir build on it for one resource. The other methods read files, build server URLs
 * from ConfigUtils, hex-encode bytes, decode bitmaps and open the login screen, each on its own.
 */
package com.mellador.teaching.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.main.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 通用工具方法。
 * 下载目录结构：外部存储的应用目录/<用户名>/<二维码>/，其中存放 <二维码>.xml 及下载的文件。
 */
public class SimpleUtils
{
    /** null 返回空串 **/
    public static String objectToString(Object obj)
    {
        return obj == null ? "" : obj.toString();
    }

    /** 读取文件的全部文本（UTF-8），读取失败返回空串 **/
    public static String parseFile(File file)
    {
        try (InputStream is = new FileInputStream(file))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1)
            {
                bos.write(buffer, 0, len);
            }
            // Bytes are collected first and decoded once, so multi-byte UTF-8 characters that span
            // two buffer reads are not broken.
            return bos.toString("UTF-8");
        } catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /** 跳转到登录页面 **/
    public static void forwardToLogin(Activity activity)
    {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /** 配置的服务器地址加上接口路径 **/
    public static String getWholeUrl(Context context, String path) throws IOException
    {
        // Plain concatenation, so path must supply its own leading separator when the stored base
        // URL lacks a trailing one.
        return ConfigUtils.getInstance(context).getAttrValue(Constant.REQ_URL) + path;
    }

    /** 字节数组转为十六进制字符串（大写，每字节两位） **/
    public static String byte2hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // b & 0xFF turns a signed byte into 0..255, so -1 becomes ff rather than ffffffff. A
            // single digit gets a leading zero, so 10 becomes 0a, and everything is upper-cased at
            // the end.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1)
            {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * 外部存储应用目录下以 name 命名的目录（不存在则创建），外部存储不可用时返回 null。
     */
    public static String getDownloadDir(Context context, String name)
    {
        File root = context.getExternalFilesDir(null);
        if (root == null)
        {
            return null;
        }
        File dir = new File(root, name);
        // An existing directory is reused; otherwise mkdirs also creates missing parents, and a
        // failure returns null.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * 用户 username 下资源 qrcode 的目录（不存在则创建），以分隔符结尾。
     */
    public static String createDownloadDir(Context context, String username, String qrcode)
            throws IOException
    {
        String userDir = getDownloadDir(context, username);
        if (userDir == null)
        {
            throw new IOException("外部存储不可用");
        }
        File dir = new File(userDir, qrcode);
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("无法创建目录 " + dir);
        }
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }

    /** 删除用户 username 下资源 qrcode 的目录及其中的全部文件 **/
    public static boolean deleteDownloadDir(Context context, String username, String qrcode)
    {
        String userDir = getDownloadDir(context, username);
        if (userDir == null)
        {
            return false;
        }
        File dir = new File(userDir, qrcode);
        deleteRecursively(dir);
        // Success means the directory no longer exists, so a path that never existed also returns
        // true.
        return !dir.exists();
    }

    private static void deleteRecursively(File file)
    {
        // listFiles is null for plain files, so the recursion stops at files and deletes them.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** 以省内存的 RGB_565 读取本地图片，读取失败返回 null **/
    public static Bitmap readBitMap(Context context, String path)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory compared with
        // ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream is = new FileInputStream(path))
        {
            return BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
