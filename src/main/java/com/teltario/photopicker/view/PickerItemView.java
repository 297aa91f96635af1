/*
 * Draws a square photo-picker cell. It shows its image, an optional tinted mask with a centered
 * number, and divider lines along the bottom edge and, unless it is a left-column item, the left
 * edge. Callers drive it through setDisplayNum and setLeftSideItem. Colors, sizes and the divider
 * width come from resources read once in the constructor.
 */
package com.teltario.photopicker.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;

import java.util.Locale;

public class PickerItemView extends ImageView {

	private Paint paint;
	private Paint strokePaint;
	private int textColor;
	private int maskColor;
	private RectF bounds;
	/**
	 * -1 draws neither mask nor number, 0 draws the mask only, and a positive value draws the mask
	 * plus the number.
	 */
	private int displayNum = -1;
	private float dividerWidth = 0f;
	private boolean leftSideItem = false;
	
	public PickerItemView(Context context) {
		this(context,null);
	}
	
	public PickerItemView(Context context,AttributeSet attrs){
		super(context, attrs);
		
		paint = new Paint();
		strokePaint = new Paint();
		bounds = new RectF();
		
		Resources res = context.getResources();
		
		dividerWidth = res.getDimension(R.dimen.ppk_picker_item_divider);
		maskColor = res.getColor(R.color.ppk_picker_item_mask_color);
		textColor = res.getColor(R.color.ppk_action_bar_text_color);
		
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(res.getDimension(R.dimen.ppk_picker_item_text_size));
		
		strokePaint.setColor(res.getColor(R.color.ppk_picker_item_background));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(dividerWidth);

	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cWidth = canvas.getWidth();
		float cHeight = canvas.getHeight();
		// The bounds rect is reused across draws and reset only when the canvas size changes.
		if (bounds.width() != cWidth || bounds.height() != cHeight) {
			bounds.set(0, 0, cWidth, cHeight);
		}

		if (displayNum >= 0) {
			paint.setColor(maskColor);
			canvas.drawRect(bounds, paint);
		}

		if (displayNum > 0) {
			paint.setColor(textColor);
			// Vertical centering: ascent is negative, so subtracting the mean of ascent and
			// descent from half the height puts the glyphs' middle on the center line.
			float yPos = (cHeight / 2) - ((paint.ascent() + paint.descent()) / 2) ;
			canvas.drawText(String.format(Locale.getDefault(), "%d", displayNum), cWidth / 2, yPos, paint);
		}
		
		// Both lines sit half a stroke width inside the edge, so the whole stroke stays on the
		// canvas instead of half of it being clipped.
		canvas.drawLine(0, cHeight-(dividerWidth/2), cWidth, cHeight-(dividerWidth/2), strokePaint);
		if(!leftSideItem){
			canvas.drawLine(dividerWidth/2, 0, dividerWidth/2, cHeight, strokePaint);
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces a square by reusing the measured width as the height.
		super.setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
	
	public void setDisplayNum(int num){
		this.displayNum = num;
		invalidate();
	}
	
	/**
	 * Unlike setDisplayNum, this does not invalidate, so the change appears on the next draw.
	 */
	public void setLeftSideItem(boolean leftSide){
		this.leftSideItem = leftSide;
	}

}
