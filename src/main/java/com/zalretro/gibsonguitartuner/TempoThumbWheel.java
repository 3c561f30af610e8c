/*
 * A horizontal tempo wheel: a recorded picture of a white strip with a tick line every few pixels
 * slides sideways under the finger, and its offset mX maps to a bpm. The gesture detector routes
 * drags to onScroll, which moves mX directly, and flings to a Scroller that onDraw advances frame
 * by frame. Scrolling, setTempo and each fling frame report the clamped tempo to the listener.
 */
package com.zalretro.gibsonguitartuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Horizontal cylinder widget for picking a tempo in bpm.
 * Essentially a fancy scroll-bar.
 */

public class TempoThumbWheel extends View implements GestureDetector.OnGestureListener {
	
	public interface OnTempoChangedListener {
		void onTempoChanged(int tempo);
	}
	
	/**
	 * Max BPM: 225
	 */
	public static final int MAX_BPM = 225;
	
	/**
	 * Each bpm spans 5 pixels of offset, so the strip is 225*5 = 1125 pixels wide.
	 */
	private static final int CLICKS_PER_BPM = 5;
	
	private static final int WIDTH = MAX_BPM*CLICKS_PER_BPM;
	private static final int HEIGHT = 60;
	
	private float mX;
	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	private OnTempoChangedListener listener;
	private Picture mPicture;
	
	public TempoThumbWheel(Context context, AttributeSet a) {
		
		super(context, a);
		
		mScroller = new Scroller(context);
		
		Paint cylinder = new Paint();
		cylinder.setColor(0xFFFFFFFF);
		Paint click = new TextPaint();
		click.setColor(0xA0000000);
		
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(false);
		
		mPicture = new Picture();
		Canvas cyl_canvas = mPicture.beginRecording(WIDTH, HEIGHT);
		cyl_canvas.drawRect(0, 0, WIDTH, HEIGHT, cylinder);
		for(int i = 0; i < WIDTH; i+=CLICKS_PER_BPM) {
			cyl_canvas.drawLine(i, 0, i, HEIGHT, click);
		}
		mPicture.endRecording();
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return mGestureDetector.onTouchEvent(e);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		
		c.save();
		
		if(mScroller.computeScrollOffset()) {
			mX = mScroller.getCurrX();
			// Re-invalidating keeps frames coming until the fling ends, since nothing else
			// advances the Scroller.
			invalidate();
			
			if(listener != null) {
				listener.onTempoChanged(safeTempo((int)(mX/CLICKS_PER_BPM) + MAX_BPM));
			}
		}
		
		// The shift is scaled so the whole strip fits the view. mX=0 gives trX=0, and mX=-1125
		// gives -1125+getWidth(), which lines the strip's right edge up with the view's right
		// edge.
		float trX = mX - (getWidth()*(mX/WIDTH));
		c.translate(trX, 0);
		mPicture.draw(c);
		
		c.restore();
	}
	

	public boolean onDown(MotionEvent e) {
		
		// A touch stops a running fling, so the drag starts where the wheel stands. Returns true
		// so the detector keeps delivering the scroll and fling of this gesture.
		mScroller.forceFinished(true);
		return true;
	}


	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		
		// The x bounds match the clamp in onScroll.
		mScroller.fling((int)mX, 0, (int)vX, 0, -WIDTH, 0, 0, 0);
		invalidate();
		
		return true;
	}


	public void onLongPress(MotionEvent e) {
		//Not relying on this...
	}


	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
		
		// dX is the distance since the previous scroll event, so the offset accumulates across one
		// drag.
		mX -= dX;
		mX = Math.max(-WIDTH, Math.min(0, mX));

		if(listener != null) {
			// For example, mX=-500 gives -100+225 = 125 bpm, and mX=-1125 gives 0, which safeTempo
			// raises to 1.
			listener.onTempoChanged(safeTempo((int)(mX/CLICKS_PER_BPM) + MAX_BPM));
		}
		
		invalidate();
		
		return true;
	}


	public void onShowPress(MotionEvent e) {
	}


	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Clamps to 1..MAX_BPM, because offset 0 or an out-of-range argument would otherwise yield 0
	 * or too high.
	 */
	private int safeTempo(int tempo) {
		
		if(tempo > MAX_BPM) {
			tempo = MAX_BPM;
		}
		else if(tempo < 1){
			tempo = 1;
		}
		
		return tempo;
	}
	


	public void setOnTempoChangedListener(OnTempoChangedListener listener) {
		this.listener = listener;
	}
	
	public void setTempo(int tempo) {
		
		tempo = safeTempo(tempo);
		// This inverts the onScroll mapping, so tempo 120 gives -(105)*5 = -525.
		mX = -(MAX_BPM - tempo)*CLICKS_PER_BPM;
		mX = Math.max(-WIDTH, Math.min(0, mX));
		
		if(listener != null) {
			listener.onTempoChanged(tempo);
		}
		
		invalidate();
	}

}
