/*
 * Shows a sound level with a SeekBar that takes no user input. Every constructor calls
 * setUpMeterProperties, which hides the thumb, installs a two-layer progress drawable, and fixes
 * the range at 0 to 24000. The bottom layer is a full bitmap. The top layer is a second bitmap
 * clipped from the left, so progress decides how much of it shows. The touch listener set last
 * returns true, so touches are consumed and the user cannot drag the meter.
 */
package com.m2.smartdm.dictate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.m2.smartdm.R;

public class Levelmeter extends SeekBar {

	Context mcontext;

	public Levelmeter(Context context) {
		super(context);
		mcontext = context;
		setUpMeterProperties();
	}

	public Levelmeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;
		setUpMeterProperties();
	}

	public Levelmeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mcontext = context;
		setUpMeterProperties();
	}

	void setUpMeterProperties() {

		try {
			// The thumb is removed. If that throws, a drawable resource is used as the thumb
			// instead.
			setThumb(null);
		} catch (Exception e) {
			e.printStackTrace();
			setThumb(getResources().getDrawable(R.drawable.alert_background));

		}
		BuildLevelmeterUI();
		// The maximum is set after the drawable swap. Callers pass levels up to 24000, and the
		// SeekBar clamps larger values.
		setMax(24000);
		
		 // This listener replaces the one set inside BuildLevelmeterUI because it is installed
		 // later. Returning true swallows every touch.
		 setOnTouchListener(new View.OnTouchListener() {
	        	
	        	@Override
	        	public boolean onTouch(View v, MotionEvent event) {
	        		
	        		return true;
	        	}
	        });
	}

	
	private void BuildLevelmeterUI() {

		// The base layer uses the levelmetercover bitmap, and the clipped top layer uses
		// levelmeter_bg.
		BitmapDrawable d = new BitmapDrawable(getResources(),
				getSoundWavegraphforOverWrite(true));
		BitmapDrawable d1 = new BitmapDrawable(getSoundWavegraphforOverWrite(false));

		ClipDrawable cd = new ClipDrawable(d1, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);

		// Progress sets the drawable's level, scaled to 0 to 10000, and the ClipDrawable shows
		// that fraction of its width. Example: progress 6000 of 24000 gives level 2500, so the
		// left quarter of the top bitmap is drawn.
		LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] { d,
				cd });
		
		// Progress and bounds are saved first. The new drawable then takes the old bounds without
		// waiting for a layout pass, and restoring progress reapplies its level.
		int totalValues = getProgress();
		setProgress(0);
		Rect mRect = getProgressDrawable().getBounds();

		setProgressDrawable(progressDrawable);

		getProgressDrawable().setBounds(mRect);
		setProgress(totalValues);
		
		setOnTouchListener(new View.OnTouchListener() {
        	
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		
        		return false;
        	}
        });
	}

	/**
	 * Decodes the bitmap for one layer: true gives the base image and false gives the clipped
	 * image.
	 */
	public Bitmap getSoundWavegraphforOverWrite(boolean isForBg) {

		Bitmap bmp_pic = null;

		if (!isForBg) {

			bmp_pic = BitmapFactory.decodeResource(mcontext.getResources(),
					R.drawable.levelmeter_bg);

		} else {
			bmp_pic = BitmapFactory.decodeResource(mcontext.getResources(),
						R.drawable.levelmetercover);
		}

		return bmp_pic;

	}

	

}
