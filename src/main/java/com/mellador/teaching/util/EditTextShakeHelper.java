/*
 * Gives input-error feedback by shaking EditTexts sideways and vibrating once. One
 * TranslateAnimation, built in the constructor and shared by every call, targets a 10-pixel
 * horizontal shift; the CycleInterpolator with 3 cycles swings it between -10 and +10 pixels three
 * times over 500 ms.
 */
package com.mellador.teaching.util;

import android.content.Context;
import android.os.Vibrator;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

public class EditTextShakeHelper {
	private Vibrator vibrator;
	private Animation animation;
	private CycleInterpolator interpolator;

	public EditTextShakeHelper(Context context) {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		animation = new TranslateAnimation(0, 10, 0, 0);
		animation.setDuration(500);
		interpolator = new CycleInterpolator(3);
		animation.setInterpolator(interpolator);
	}

	public void shake(EditText... editTexts) {
		for (EditText editText : editTexts) {
			editText.startAnimation(animation);
		}
		// Pattern {0, 500} means no delay, then 500 ms of vibration; repeat index -1 plays it
		// once.
		vibrator.vibrate(new long[] { 0, 500 }, -1);
	}
}
