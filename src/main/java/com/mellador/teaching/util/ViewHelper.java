/*
 * Static shortcuts that find a view by id in an Activity or under a root View and then set its
 * text, click listener or visibility, doing nothing when the id is not found. Every setter goes
 * through the matching getView, so the Activity and View overloads behave the same.
 */
package com.mellador.teaching.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class ViewHelper {

    private static final String TAG = "ViewHelper";

    /**
     * Since T erases to View, the cast inside the try does not check the concrete type; a mismatch
     * throws ClassCastException where the caller assigns the result, outside this catch. Returns
     * null when no view has this id.
     */
    public static <T extends View> T getView(Activity activity, int viewId) {
        T view = null;
        try {
            view = (T) activity.findViewById(viewId);
        } catch (Exception ex) {
            Log.e(TAG, "Could not cast View to concrete class.", ex);
        }
        return view;
    }

    public static <T extends View> T getView(View rootView, int viewId) {
        T view = null;
        try {
            view = (T) rootView.findViewById(viewId);
        } catch (Exception ex) {
            Log.e(TAG, "Could not cast View to concrete class.", ex);
        }
        return view;
    }

    public static void setText(Activity activity, int viewId, CharSequence content) {
        // T is inferred as TextView here, so a view with this id that is not a TextView throws
        // ClassCastException at this line instead of being skipped.
        TextView tv = getView(activity, viewId);
        if (tv != null)
            tv.setText(content);
    }

    public static void setText(View rootView, int viewId, CharSequence content) {
        TextView tv = getView(rootView, viewId);
        if (tv != null)
            tv.setText(content);
    }

    public static void setOnClickListener(Activity activity, int viewId, View.OnClickListener l) {
        View v = getView(activity, viewId);
        if (v != null)
            v.setOnClickListener(l);
    }

    public static void setOnClickListener(View rootView, int viewId, View.OnClickListener l) {
        View v = getView(rootView, viewId);
        if (v != null)
            v.setOnClickListener(l);
    }

    public static void setVisibility(Activity activity, int viewId, int visibility) {
        View v = getView(activity, viewId);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public static void setVisibility(View rootView, int viewId, int visibility) {
        View v = getView(rootView, viewId);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }
}
