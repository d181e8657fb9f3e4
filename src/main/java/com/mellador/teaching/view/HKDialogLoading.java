package com.mellador.teaching.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mellador.teaching.R;

public class HKDialogLoading extends Dialog{
    /**
     * Holds the dialog from the latest show() call until it is dismissed; the focus callback
     * animates that one, whichever instance receives the callback.
     */
    private static HKDialogLoading pdialog;

    public HKDialogLoading(Context context) { this(context, android.R.style.Theme); }

    public HKDialogLoading(Context context, int theme) { super(context, theme); }

    public static HKDialogLoading show(Context context) {
        pdialog = new HKDialogLoading(context, R.style.HKDialog);
        pdialog.setContentView(R.layout.pdialog_layout);
        Window window = pdialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // The back key cannot close it; callers must dismiss it themselves.
        pdialog.setCancelable(false);
        pdialog.show();
        return pdialog;
    }

    /**
     * A dismissed dialog is no longer held, so its activity can be collected.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (pdialog == this) {
            pdialog = null;
        }
    }

    /**
     * Starts the background frame animation once the window is attached; hasFocus is ignored, so
     * it runs on gain and loss alike.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        if (pdialog != null) {
            ImageView loadingImgView = (ImageView) pdialog.findViewById(R.id.loading_imgview);
            //通过ImageView对象拿到背景显示的AnimationDrawable
            AnimationDrawable animationDrawable = (AnimationDrawable) loadingImgView.getBackground();
            //为了加载动画
            animationDrawable.start();
        }
    }
}
