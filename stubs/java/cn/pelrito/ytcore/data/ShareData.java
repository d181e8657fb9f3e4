// Stand-in for the share SDK (a sign-in/share service), which no registry serves under this
// package: only the members this app calls.
package cn.pelrito.ytcore.data;

/**
 * What to share. The share sheet sends the title, the text and the target URL; it has no use
 * for the other values.
 */
public class ShareData
{
    private String title;
    private String text;
    private String targetUrl;

    public void setAppShare(boolean appShare)
    {
    }

    public void setShareType(int shareType)
    {
    }

    public void setDescription(String description)
    {
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public void setImage(int imageType, String image)
    {
    }

    public void setPublishTime(String publishTime)
    {
    }

    public void setTargetId(String targetId)
    {
    }

    public void setTargetUrl(String targetUrl)
    {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl()
    {
        return targetUrl;
    }
}
