// Host side, as on a device: Robolectric's own TabHost shadow keeps a list of tabs and never shows
// or hides their content. These empty shadows replace it (robolectric.properties), so the
// platform's TabHost runs as it does on a phone.
package com.mellador.teaching.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec
    {
    }
}
