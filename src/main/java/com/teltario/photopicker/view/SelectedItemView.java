/*
 * Shows a selected photo over a filled oval, with a delete icon in the top-right corner. Top and
 * right padding shift the image down and left to leave room for the icon. The view is its own
 * touch listener: a single tap near the icon reaches the registered OnDeleteClickListener. The
 * icon bitmap is decoded by the first instance and shared by all later ones through a static
 * field.
 */
package com.teltario.photopicker.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;

public class SelectedItemView extends ImageView implements View.OnTouchListener{

	private Paint circlePaint;
	private static Bitmap deleteIcon;
	private GestureDetector gestureDetector;
	/**
	 * Rewritten on every draw and read by the tap test, so a tap before the first draw is tested
	 * against an empty rect.
	 */
	private RectF iconBounds = new RectF();
	private OnDeleteClickListener deleteClickListener;
	
	/**
	 * Caller data stored through setMyTag/getMyTag, kept separate from View's own tag.
	 */
	private Object tag = null;
	
	public SelectedItemView(Context context) {
		this(context,null);
	}

	public SelectedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources res = context.getResources();
		
		circlePaint = new Paint();
		circlePaint.setColor(res.getColor(R.color.ppk_picker_item_background));
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);
		
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The hit area reaches one icon width left of the icon and one icon height below
				// it. For example, a 40 px icon on a 200 px wide view accepts x >= 120 and y <=
				// 80.
				if(e.getX() >= iconBounds.left - iconBounds.width() && 
						e.getY() <= iconBounds.bottom + iconBounds.height() ){
					return true;
				}
				return false;
			}
		});
		
		if(deleteIcon == null){
			deleteIcon = BitmapFactory.decodeResource(res,R.drawable.asus_selfiemaster_ic_photo_delete);
		}
		
		int p = (int)res.getDimension(R.dimen.ppk_selected_item_shift);
		super.setPadding(0, p, p, 0);
		
		setOnTouchListener(this);
	}
	
	public Object getMyTag(){
		return this.tag;
	}
	
	protected void onDraw(Canvas canvas) {
		
		float cWidth = canvas.getWidth();
		float cHeight = canvas.getHeight();
		
		// The oval fills the padded image area: from the top padding down, and left of the right
		// padding.
		canvas.drawOval(0, getPaddingTop(), cWidth - getPaddingRight(), cHeight, circlePaint);
		
		super.onDraw(canvas);
		
		iconBounds.set(cWidth-deleteIcon.getWidth(), 0, cWidth, deleteIcon.getHeight());
		if(deleteIcon != null){
			canvas.drawBitmap(deleteIcon, null, iconBounds, null);
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(gestureDetector.onTouchEvent(event)){
			if(deleteClickListener != null){
				deleteClickListener.onDeleteClick(this);
			}
		}
		// Returns true for every event so the whole gesture keeps arriving here, even when no tap
		// is detected.
		return true;
	}
	
	public void setMyTag(Object tag){
		this.tag = tag;
	}
	
	public static interface OnDeleteClickListener{
		public void onDeleteClick(SelectedItemView source);
	}
	
	public void setOnDeleteClickListener(OnDeleteClickListener listener){
		this.deleteClickListener = listener;
	}

}
