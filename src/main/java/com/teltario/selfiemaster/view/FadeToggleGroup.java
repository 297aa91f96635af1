/*
 * Base for a group of buttons that each map to an item. A subclass builds the container and fills
 * the button list, and setUpViews gives every button one shared listener that turns the clicked
 * view into its item for the callback. setUpViews must run before show, hide or isVisible, since
 * it creates the container and the fade animation.
 */
package com.teltario.selfiemaster.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class FadeToggleGroup<T>
{
    private Context context;
    private ViewGroup container;
    private Animation fadeAnimation;
    private ItemSelectionCallback<T> callback;
    private View.OnClickListener clickListener;
    public FadeToggleGroup(Context context, ItemSelectionCallback<T> callback)
    {
        clickListener = new View.OnClickListener() {
            public void onClick(View button)
            {
                // With no callback, clicks are ignored.
                if(FadeToggleGroup.this.callback != null)
                {
                    T item = viewToItem(button);
                    FadeToggleGroup.this.callback.onItemSelected(item);
                }
            }
        };
        this.context = context;
        this.callback = callback;
    }

    private void initFadeAnimation() {
        fadeAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // The platform fade-in is set to last 500 ms.
        fadeAnimation.setDuration(500);
    }

    protected abstract ViewGroup buildViews(List<View> buttons);

    protected abstract T viewToItem(View view);

    void setUpViews() {
        List<View> buttonList = new ArrayList<View>();
        container = buildViews(buttonList);
        for(View button : buttonList) {
            button.setOnClickListener(clickListener);
        }
        initFadeAnimation();
    }

    public boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
        container.startAnimation(fadeAnimation);
    }

    public void hide() {
        // Hiding is immediate; only showing is animated.
        container.setVisibility(View.GONE);
    }

    public interface ItemSelectionCallback<T> {
        public void onItemSelected(T item);
    }
}
