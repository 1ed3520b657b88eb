/*
 * Draws one line of text centred over an ImageButton's normal image, using the text, colour and
 * size given through its setters.
 */
package com.baidu.android.imbclient.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonText extends ImageButton {
	
	/**
	 * Must stay non-null, because onDraw calls length() on it.
	 */
	private String _text = "";
	private int _color = 0;
	private float _textsize = 0f;
	
	public ImageButtonText(Context context) {
		super(context);
	}

	public ImageButtonText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setText(String text) {
		_text = text;
		this.invalidate();
	}
	
	public void setColor(int color) {
		// Unlike setText, this setter and setTextSize do not invalidate, so the change shows only
		// on the next redraw.
		_color = color;
	}
	
	public void setTextSize(float textsize) {
		_textsize = textsize;
	}
	
	Paint mPaint = new Paint();
	Rect mBounds = new Rect();
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(_color);
        mPaint.setTextSize(_textsize);
        // The text is drawn after the image so it sits on top. CENTER alignment makes x the
        // midpoint, and the baseline drops by half the text height; for example, a 200px-high
        // button with 20px-high text gets baseline 110.
        mPaint.getTextBounds(_text, 0, _text.length(), mBounds);
        float textHeight = mBounds.height();
		canvas.drawText(_text, this.getWidth() / 2f, this.getHeight() / 2f + textHeight / 2f, mPaint);
	}

}
