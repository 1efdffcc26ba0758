package com.tortavia.ims;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * A text colour whose opacity can be changed after the span is set, as for an action-bar title that
 * fades in.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {

	private float alpha = 1f;

	public AlphaForegroundColorSpan(int color) {
		super(color);
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		int color = getForegroundColor();
		paint.setColor(Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color)));
	}
}
