/*
 * Serializable description of one section of a resource: a name, an integer type code, text
 * content, and the list of files the section refers to.
 */
package com.mellador.teaching.dao.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 资源中的一节：type 0 文字，1、2 图片，3 视频，4 音频。
 */
public class ResItemModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Nothing here checks the range of the type code, so values outside the listed codes pass
     * through unchanged.
     */
    private int type;
    private String content;
    private String desc;
    private String sort;
    /**
     * Stored by reference and null until setUrls is called.
     */
    private List<ResUrlModel> urls;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public void setSort(String sort)
    {
        this.sort = sort;
    }

    public List<ResUrlModel> getUrls()
    {
        return urls;
    }

    public void setUrls(List<ResUrlModel> urls)
    {
        this.urls = urls;
    }
}
