// Stand-in for the SmoothProgressBar library, which no registry serves under this package:
// only the members this app calls.
package com.castorflex.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A thin horizontal progress bar that is always indeterminate.
 */
public class SmoothProgressBar extends ProgressBar
{
    public SmoothProgressBar(Context context, AttributeSet attrs)
    {
        // Custom attributes from the layout are not read, unlike the library, which takes its
        // colours and speed from them.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
