// Stand-in for the share SDK (a sign-in/share service), which no registry serves under this
// package: only the members this app calls.
package cn.pelrito.ytcore.data;

/**
 * The platforms offered in the share dialog; each hands the share to Android's share sheet.
 */
public enum YtPlatform
{
    WECHAT("微信好友"),
    WECHAT_MOMENTS("微信朋友圈"),
    QQ("QQ"),
    SINA_WEIBO("新浪微博"),
    SMS("短信");

    private final String label;

    YtPlatform(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }
}
