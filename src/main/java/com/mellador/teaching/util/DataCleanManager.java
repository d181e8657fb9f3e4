/*
 * Measures and deletes cache contents. getFolderSize sums file lengths recursively, and
 * getFormatSize turns a byte count into a readable string. The clean methods empty the internal
 * and external cache directories but keep the directories themselves.
 */
package com.mellador.teaching.util;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存大小统计与清理。
 */
public class DataCleanManager
{
    /** 文件或目录（含子目录）的总字节数 **/
    public static long getFolderSize(File file)
    {
        if (file.isFile())
        {
            return file.length();
        }
        long size = 0L;
        // listFiles returns null for a missing or unreadable path, which then counts as 0 bytes.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /** 字节数格式化为 B/KB/MB/GB，保留两位小数 **/
    public static String getFormatSize(double size)
    {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Divides by 1024 until the value is below it or the unit reaches GB; 1536 becomes 1.5 and
        // prints as 1.50KB.
        while (size >= 1024 && unit < units.length - 1)
        {
            size /= 1024;
            unit++;
        }
        if (unit == 0)
        {
            // Whole bytes print without decimals, for example 512B.
            return (long) size + units[0];
        }
        return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).toPlainString()
                + units[unit];
    }

    /** 清除 /data/data/<包名>/cache 下的内容 **/
    public static void cleanInternalCache(Context context)
    {
        deleteContents(context.getCacheDir());
    }

    /** 清除外部存储上应用缓存目录下的内容 **/
    public static void cleanExternalCache(Context context)
    {
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir)
    {
        if (dir == null)
        {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            deleteContents(child);
            // Children are emptied first because File.delete fails on a non-empty directory;
            // failed deletes are ignored.
            child.delete();
        }
    }
}
