/*
 * Builds Universal Image Loader display options that show one placeholder drawable in every state
 * except success and cache loaded images in memory and on disk; each call builds a new options
 * object.
 */
package com.mellador.teaching.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片加载显示选项。
 */
public class ImageCacheUtility
{
    /** 加载中、地址为空及加载失败时都显示 drawableRes，并缓存到内存和磁盘 **/
    public static DisplayImageOptions initImageCacheOptions(int drawableRes)
    {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawableRes)
                .showImageForEmptyUri(drawableRes)
                .showImageOnFail(drawableRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
