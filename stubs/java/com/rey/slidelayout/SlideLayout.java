// Stand-in for the SlideLayout library, which no registry serves under this package:
// only the members this app calls.
package com.rey.slidelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose first child is the content and whose second child is a menu that slides in
 * from the right edge over the content. The state changes as soon as a menu is opened or
 * closed; the slide only follows it.
 */
public class SlideLayout extends FrameLayout
{
    /** The right menu (the only one this stand-in has). */
    public static final int MENU_RIGHT = 0;
    /** Closed. */
    public static final int STATE_CLOSE = 0;
    /** Open; 1 is left for a menu in motion, which this stand-in does not report. */
    public static final int STATE_OPEN = 2;

    private static final long SLIDE_MILLIS = 250;

    private View rightMenu;
    private int rightState = STATE_CLOSE;

    public SlideLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        rightMenu = getChildAt(1);
        ((LayoutParams) rightMenu.getLayoutParams()).gravity = Gravity.END;
        // Touches on the open menu stay in it instead of reaching the content below.
        rightMenu.setClickable(true);
        rightMenu.setVisibility(View.GONE);
    }

    public boolean isState(int menu, int state)
    {
        return menu == MENU_RIGHT && rightState == state;
    }

    public void openRightMenu(boolean animate)
    {
        // The animate flag is ignored: the menu always slides for 250 ms, whereas the library
        // moves it at once when animate is false.
        rightState = STATE_OPEN;
        rightMenu.animate().cancel();
        rightMenu.setVisibility(View.VISIBLE);
        rightMenu.setTranslationX(getWidth());
        rightMenu.animate().translationX(0).setDuration(SLIDE_MILLIS);
    }

    public void closeRightMenu(boolean animate)
    {
        // animate is ignored here too.
        rightState = STATE_CLOSE;
        rightMenu.animate().cancel();
        rightMenu.animate().translationX(getWidth()).setDuration(SLIDE_MILLIS)
                .withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (rightState == STATE_CLOSE)
                        {
                            rightMenu.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
