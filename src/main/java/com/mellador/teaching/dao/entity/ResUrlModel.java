/*
 * Serializable pair linking a file's server address to its path on the device; the two strings are
 * set independently, so either may be null until set.
 */
package com.mellador.teaching.dao.entity;

import java.io.Serializable;

/**
 * 资源中一个文件：服务器地址与下载后的本地路径。
 */
public class ResUrlModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String remoteUrl;
    private String localUrl;

    public String getRemoteUrl()
    {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl)
    {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalUrl()
    {
        return localUrl;
    }

    public void setLocalUrl(String localUrl)
    {
        this.localUrl = localUrl;
    }
}
