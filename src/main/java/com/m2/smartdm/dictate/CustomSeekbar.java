/*
 * A SeekBar whose track has two layers, plus a thumb from thumb_selector. The bottom layer is a
 * full image. The top layer is a second image clipped from the left according to progress. Each
 * constructor calls setUpMeterUI, which sets the thumb and then builds the layered track in
 * BuildLevelmeter.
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

public class CustomSeekbar extends SeekBar {

	 Context mcontext;

    public CustomSeekbar(Context context) {
        super(context);
        mcontext = context;
        setUpMeterUI();
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    	mcontext = context;
    	setUpMeterUI();
    }

    public CustomSeekbar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.mcontext = context;
        setUpMeterUI();
    }
    
    void setUpMeterUI(){
    	
    	// Offsets the thumb by 100 pixels relative to the track.
    	setThumbOffset(100);
    	setThumb(getResources().getDrawable(R.drawable.thumb_selector));
    	BuildLevelmeter();
    }
    
    private void BuildLevelmeter()
    {
		BitmapDrawable drawableHeaderFront = new BitmapDrawable(getResources(),getSoundWavegraphforOverWrite(true));
		BitmapDrawable drawableFooterback = new BitmapDrawable(getSoundWavegraphforOverWrite(false));
		// A horizontal ClipDrawable with left gravity shows only the share of its image given by
		// its level. The LayerDrawable has no layer ids, so the progress level is applied to the
		// whole drawable and passed to both layers. Only this clipped layer reacts: progress 30 of
		// max 100 shows the left 30%.
		ClipDrawable mprogCompnent = new ClipDrawable(drawableFooterback,Gravity.LEFT, ClipDrawable.HORIZONTAL);
		LayerDrawable layerDrawableMeter = new LayerDrawable(new Drawable[] {drawableHeaderFront, mprogCompnent });
		
		// Progress is zeroed and later restored, and the old bounds are copied onto the new
		// drawable. A newly set drawable would otherwise have no bounds and draw nothing until the
		// next layout.
		int progress = this.getProgress();
	    this.setProgress(0);
	    Rect bounds = this.getProgressDrawable().getBounds();
	    
	    this.setProgressDrawable(layerDrawableMeter);
	    this.getProgressDrawable().setBounds(bounds);
	    this.setProgress(progress);
    	
	    this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so SeekBar's own dragging still
				// works.
				return false;
			}
		});
    }

    public Bitmap getSoundWavegraphforOverWrite(boolean val)
    {
    	// true returns slider_back, used as the full bottom layer; false returns slider_front,
    	// used as the clipped layer.
    	if(val)
    	{
    		return BitmapFactory.decodeResource(mcontext.getResources(),
        			R.drawable.slider_back);
    	}
    	else
    	{
    		return BitmapFactory.decodeResource(mcontext.getResources(),
        			R.drawable.slider_front);
    	}
    }
   
}
