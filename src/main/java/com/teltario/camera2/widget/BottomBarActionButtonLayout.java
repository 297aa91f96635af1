/*
 * Holds four option buttons found after inflation and passes state down to them: rotation mode,
 * enabled state and one shared click listener. That listener maps each button to one
 * MenuStateListener callback, so a click goes from the button to onClick and then to the listener.
 * The layout starts disabled and swallows every touch that reaches it. bindClickListeners, setMode
 * and setEnabled all dereference the four buttons, so they need onFinishInflate to have completed.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.selfiemaster.R;

public class BottomBarActionButtonLayout extends RelativeLayout implements ModeSettable {

    private CameraLayoutHelper layoutHelper = null;
    private MenuStateListener buttonClickListener = null;
    

    private OptionButton firstButton;
    private OptionButton secondButton;
    private OptionButton thirdButton;
    private OptionButton fourthButton;

    public BottomBarActionButtonLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public void bindClickListeners(){

        // One listener serves all four buttons and picks the callback by reference comparison. The
        // MenuStateListener field is read at click time, so it can be set after binding, and
        // clicks while it is null do nothing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(buttonClickListener != null){
                    if(arg0 == firstButton){
                        buttonClickListener.onMenuShown();
                    }
                    else if(arg0 == secondButton){
                        buttonClickListener.onMenuHidden();
                    }
                    else if(arg0 == thirdButton){
                        buttonClickListener.onMenuReset();
                    }
                    else if(arg0 == fourthButton){
                        buttonClickListener.onMenuDismissed();
                    }
                }
            }
        };

        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
        thirdButton.setOnClickListener(clickListener);
        fourthButton.setOnClickListener(clickListener);
    }
    @Override
    public void setMode(int mode, boolean animation) {
        firstButton.setMode(mode, animation);
        secondButton.setMode(mode, animation);
        thirdButton.setMode(mode, animation);
        fourthButton.setMode(mode, animation);
    }
    public OptionButton getFirstButton(){
        return firstButton;
    }
    public OptionButton getFourthButton(){
        return fourthButton;
    }
    public OptionButton getSecondButton(){
        return secondButton;
    }
    public OptionButton getThirdButton(){
        return thirdButton;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        firstButton = (OptionButton) findViewById(R.id.button_first);
        secondButton = (OptionButton) findViewById(R.id.button_second);
        thirdButton = (OptionButton) findViewById(R.id.button_third);
        fourthButton = (OptionButton) findViewById(R.id.button_fourth);
        // This runs after the four lookups because the setEnabled override below enables or
        // disables each button, and those fields are null before the lookups.
        setEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches the bar itself, so it does not fall
        // through to views behind it.
        return true;//Set EatTouchEvent
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        firstButton.setEnabled(enabled);
        secondButton.setEnabled(enabled);
        thirdButton.setEnabled(enabled);
        fourthButton.setEnabled(enabled);
    }

    public void setLayoutHelper(CameraLayoutHelper helper) {
        layoutHelper = helper;
    }
    public void setOnButtonClickListener(MenuStateListener listener) {
        buttonClickListener = listener;
    }
}
