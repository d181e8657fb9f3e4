/*
 * Serializable holder for one downloaded resource: its descriptive fields, the download date and
 * timestamp, and the list of ResItemModel sections, each of which carries its own ResUrlModel
 * files. Fields are set and read only through plain accessors with no validation, so any of them
 * may be null.
 */
package com.mellador.teaching.dao.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 一条下载的资源：描述信息、各节内容及下载时间，下载完成后以XML保存在资源目录中。
 */
public class ResDataModel implements Serializable
{
    /**
     * Kept at 1 so serialized copies still load after compatible field changes; an incompatible
     * change to the fields needs a new value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The same kind of code names the resource's directory and XML file in the download layout
     * described in SimpleUtils.
     */
    private String qrcode;
    private String resourceName;
    private String stage;
    private String subject;
    private String grade;
    private String publisher;
    private String term;
    /** 下载日期 yyyy-MM-dd，用于分组 **/
    private String downloadtime;
    /** 下载时间 yyyy-MM-dd HH:mm:ss，用于排序 **/
    private String downloadTimestamp;
    /**
     * Stored by reference, so later changes to the caller's list show here; the field is null
     * until setResources is called.
     */
    private List<ResItemModel> resources;

    public String getQrcode()
    {
        return qrcode;
    }

    public void setQrcode(String qrcode)
    {
        this.qrcode = qrcode;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    public String getStage()
    {
        return stage;
    }

    public void setStage(String stage)
    {
        this.stage = stage;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getGrade()
    {
        return grade;
    }

    public void setGrade(String grade)
    {
        this.grade = grade;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getTerm()
    {
        return term;
    }

    public void setTerm(String term)
    {
        this.term = term;
    }

    public String getDownloadtime()
    {
        return downloadtime;
    }

    public void setDownloadtime(String downloadtime)
    {
        this.downloadtime = downloadtime;
    }

    public String getDownloadTimestamp()
    {
        return downloadTimestamp;
    }

    public void setDownloadTimestamp(String downloadTimestamp)
    {
        this.downloadTimestamp = downloadTimestamp;
    }

    public List<ResItemModel> getResources()
    {
        return resources;
    }

    public void setResources(List<ResItemModel> resources)
    {
        this.resources = resources;
    }
}
