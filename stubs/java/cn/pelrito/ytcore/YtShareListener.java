// Stand-in for the share SDK (a sign-in/share service), which no registry serves under this
// package: only the members this app calls.
package cn.pelrito.ytcore;

import cn.pelrito.ytcore.data.YtPlatform;

/**
 * Outcome of a share; the platform is null where none was picked.
 */
public interface YtShareListener
{
    void onPreShare(YtPlatform platform);

    void onError(YtPlatform platform, String error);

    void onCancel(YtPlatform platform);

    void onSuccess(YtPlatform platform, String data);
}
