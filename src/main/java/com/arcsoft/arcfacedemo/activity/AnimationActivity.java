/*
 * Shows the animation layout and spins its iv_animation view without end.
 */
package com.arcsoft.arcfacedemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.cyvevio.soft.R;

/**
 * 动画测试页面
 */
public class AnimationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation);
        // The pivot sits at half the view's own width and height, so the view turns about its
        // center; one full turn takes 1000 ms and then repeats.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.iv_animation).startAnimation(rotateAnimation);
    }
}
