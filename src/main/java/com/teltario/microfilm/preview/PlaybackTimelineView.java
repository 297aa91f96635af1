/*
 * Draws a horizontal bar with rounded ends, purple up to the current progress fraction and white
 * after it, with darker markers where theme segments meet. onMeasure fixes the bar width and its
 * height, the height being a drawable's intrinsic width, and onDraw centres everything on half
 * that height. Callers set progress, segment lengths and total time through the setters, and these
 * values are read only at the next draw.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.teltario.selfiemaster.R;

import java.util.ArrayList;

public class PlaybackTimelineView extends View {
    private float playbackProgress = 0.0F;
    private int indicatorSize;
    private int totalTime = 0;
    /**
     * Successive segment lengths in the same unit as totalTime. A marker goes at each running
     * total except the final one.
     */
    private ArrayList<Integer> breakTimes = new ArrayList<Integer>();
    private int width;
    
    public PlaybackTimelineView(Context context) {
        super(context);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the available size less 20 pixels. Height is a drawable's intrinsic width, also
        // kept as indicatorSize so drawing can centre on indicatorSize/2.
        setMeasuredDimension(width = MeasureSpec.getSize(widthMeasureSpec) - 20, (indicatorSize = getResources()
                .getDrawable(R.drawable.mov_asus_microfilm_play_n)
                .getIntrinsicWidth()));
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint localPaint = new Paint();
        localPaint.setColor(0);
        canvas.drawPaint(localPaint);

        int y_start;
        int y_end;
        // One vertical line per pixel column. Columns below width*playbackProgress count as
        // played, so width 300 at progress 0.5 colours columns 0 to 149 purple.
        for (int i = 0; i < width; i++) {
            if(i < width * playbackProgress){
                localPaint.setColor(Color.argb(180, 0x7C, 0x49, 0x91));
                //left side: from up to down
                if(i == 0) {
                    // Columns 0 to 4 get half-heights 1, 3, 5, 7 and 9, and the last five columns
                    // mirror them, rounding both ends of a bar that is 10 pixels either side of
                    // centre elsewhere. When the width is under 10, the left-end tests come first
                    // and win where the two ends overlap.
                    y_start = indicatorSize/2 - 1;
                    y_end = indicatorSize/2 + 1;
                } else if(i == 1) {
                    y_start = indicatorSize/2 - 3;
                    y_end = indicatorSize/2 + 3;
                }  else if(i == 2) {
                    y_start = indicatorSize/2 - 5;
                    y_end = indicatorSize/2 + 5;
                }  else if(i == 3) {
                    y_start = indicatorSize/2 - 7;
                    y_end = indicatorSize/2 + 7;
                }  else if(i == 4) {
                    y_start = indicatorSize/2 - 9;
                    y_end = indicatorSize/2 + 9;
                //right side: from down to up
                }  else if(i == width - 1) {
                    y_start = indicatorSize/2 - 1;
                    y_end = indicatorSize/2 + 1;
                } else if(i == width - 2) {
                    y_start = indicatorSize/2 - 3;
                    y_end = indicatorSize/2 + 3;
                }  else if(i == width - 3) {
                    y_start = indicatorSize/2 - 5;
                    y_end = indicatorSize/2 + 5;
                }  else if(i == width - 4) {
                    y_start = indicatorSize/2 - 7;
                    y_end = indicatorSize/2 + 7;
                }  else if(i == width - 5) {
                    y_start = indicatorSize/2 - 9;
                    y_end = indicatorSize/2 + 9;
                //middle part: full height
                }  else {
                    y_start = indicatorSize/2 - 10;
                    y_end = indicatorSize/2 + 10;
                }
            } else {
                // Unplayed columns use translucent white with the same end shaping.
                localPaint.setColor(Color.argb(180, 255, 255, 255));
                //left side: from up to down
                if(i == 0) {
                    y_start = indicatorSize/2 - 1;
                    y_end = indicatorSize/2 + 1;
                } else if(i == 1) {
                    y_start = indicatorSize/2 - 3;
                    y_end = indicatorSize/2 + 3;
                }  else if(i == 2) {
                    y_start = indicatorSize/2 - 5;
                    y_end = indicatorSize/2 + 5;
                }  else if(i == 3) {
                    y_start = indicatorSize/2 - 7;
                    y_end = indicatorSize/2 + 7;
                }  else if(i == 4) {
                    y_start = indicatorSize/2 - 9;
                    y_end = indicatorSize/2 + 9;
                    //right side: from down to up
                }  else if(i == width - 1) {
                    y_start = indicatorSize/2 - 1;
                    y_end = indicatorSize/2 + 1;
                } else if(i == width - 2) {
                    y_start = indicatorSize/2 - 3;
                    y_end = indicatorSize/2 + 3;
                }  else if(i == width - 3) {
                    y_start = indicatorSize/2 - 5;
                    y_end = indicatorSize/2 + 5;
                }  else if(i == width - 4) {
                    y_start = indicatorSize/2 - 7;
                    y_end = indicatorSize/2 + 7;
                }  else if(i == width - 5) {
                    y_start = indicatorSize/2 - 9;
                    y_end = indicatorSize/2 + 9;
                    //middle part: full height
                }  else {
                    y_start = indicatorSize/2 - 10;
                    y_end = indicatorSize/2 + 10;
                }
            }
            canvas.drawLine(i, y_start, i, y_end, localPaint);
        }
        
        if(breakTimes != null) {
            if(!breakTimes.isEmpty()) {
                localPaint.setColor(Color.argb(200, 0x85, 0x2E, 0x7D));
                // Stops before the last entry, so n segments give n-1 markers, and each running
                // total is summed again from the start. For example, breakTimes 2000, 3000, 5000
                // with totalTime 10000 and width 300 puts markers at 60 and 150.
                for(int x = 0; x < breakTimes.size()-1; x++) {
                    int currTime = 0;
                    for(int y=0; y<=x; y++) {
                        currTime += breakTimes.get(y);
                    }
                    // This is float division, so a totalTime of 0 gives an infinite or NaN
                    // position instead of an exception.
                    float currProgress = (float)currTime/totalTime;
                    float markerX = width*currProgress;
                    // Each marker is eleven one-pixel lines from markerX-7 to markerX+3, spanning
                    // the full bar height.
                    for(int i =-7; i < 4; i++) {
                        canvas.drawLine(markerX+i, indicatorSize/2 - 10, markerX+i, indicatorSize/2 + 10, localPaint);
                    }
                }
            }
        }
        canvas.save();
    }

    public void setPlayBackIndicator(float percentage){
        // Read as a fraction of width, so 0.5 fills half the bar. Values of 1 or more fill all of
        // it, and 0 or less fill none.
        playbackProgress = percentage;
    }
    
    public void setThemeBreakTime(ArrayList<Integer> breakTimes){
        // Entries are copied instead of keeping the caller's list, so later changes to that list
        // do not reach the view. Null or empty input leaves no markers.
        if(this.breakTimes != null){
            if (!this.breakTimes.isEmpty()) {
                this.breakTimes.clear();
            }
        }
        if(breakTimes != null) {
            if(!(breakTimes.isEmpty())) {
                for(int i=0; i<breakTimes.size(); i++){
                    this.breakTimes.add(breakTimes.get(i));
                }
            }
        }
    }

    public void setThemeTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }
}
