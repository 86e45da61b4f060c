/*
 * Provides one shared instance, created on first request, whose two methods each start a tween
 * animation on a view: one moves it, the other fades it. Each then sets the view to VISIBLE or
 * GONE according to a flag.
 */
package com.lanvero.ereader.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationEffectUtils {
	private static AnimationEffectUtils am = null;
	/**
	 * Synchronized so that two threads making the first call cannot each create an instance; every
	 * later call returns the same object.
	 */
	public static synchronized AnimationEffectUtils getAnim(){
		if(am==null){
			am = new AnimationEffectUtils();
		}
		return am;
	}
	
	/**
	 * 补间动画：移动 View
	 * @param fromXDelta
	 * @param toXDelta
	 * @param fromYDelta
	 * @param toYDelta
	 * @param durationMillis
	 * @param isVisibility
	 */
	public void translation(View view, float fromXDelta, float toXDelta,float fromYDelta, float toYDelta, long durationMillis, boolean isVisibility ){
		TranslateAnimation ta =new TranslateAnimation(fromXDelta,toXDelta,fromYDelta,toYDelta);
		ta.setDuration(durationMillis);
		view.startAnimation(ta);
		// Visibility is set straight after the animation starts, not when it ends, so the final
		// state does not wait for durationMillis to pass.
		if (isVisibility){
			view.setVisibility(View.VISIBLE);
		}else{
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * 补间动画：渐变透明度
	 * @param fromAlpha
	 * @param toAlpha
	 * @param durationMillis
	 * @param isVisibility
	 */
	public void crossFade(View view,float fromAlpha, float toAlpha, long durationMillis, boolean isVisibility ){
		AlphaAnimation aa = new AlphaAnimation(fromAlpha,toAlpha);
		aa.setDuration(durationMillis);
		view.startAnimation(aa);
		if (isVisibility){
			view.setVisibility(View.VISIBLE);
		}else{
			view.setVisibility(View.GONE);
		}
	}
}
