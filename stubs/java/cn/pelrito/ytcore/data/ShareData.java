// Stand-in for the share SDK (a sign-in/share service), which no registry serves under this
// package: only the members this app calls.
package cn.pelrito.ytcore.data;

/**
 * What to share. The share sheet sends the title, the text and the target URL; the other
 * values are kept as given.
 */
public class ShareData
{
    private boolean appShare;
    private int shareType;
    private String description;
    private String title;
    private String text;
    private int imageType;
    private String image;
    private String publishTime;
    private String targetId;
    private String targetUrl;

    public void setAppShare(boolean appShare)
    {
        this.appShare = appShare;
    }

    public void setShareType(int shareType)
    {
        this.shareType = shareType;
    }

    public void setDescription(String description)
    {
        this.description = description;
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

    /**
     * @param imageType how image is given (the app passes 3 with a drawable id as text)
     */
    public void setImage(int imageType, String image)
    {
        this.imageType = imageType;
        this.image = image;
    }

    public void setPublishTime(String publishTime)
    {
        this.publishTime = publishTime;
    }

    public void setTargetId(String targetId)
    {
        this.targetId = targetId;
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
