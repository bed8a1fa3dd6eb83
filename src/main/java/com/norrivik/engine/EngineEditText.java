/*
 * Text field that hands input focus back to the GL surface view when BACK is pressed; the view
 * must be set through setCocos2dxGLSurfaceView first, since the key handler calls it without a
 * null check.
 */
package com.norrivik.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EngineEditText extends EditText {

    private EngineGLSurfaceView mCocos2dxGLSurfaceView;

	public EngineEditText(final Context context)
	{
		super(context);
	}

    public EngineEditText(final Context context, final AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public EngineEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCocos2dxGLSurfaceView(final EngineGLSurfaceView pCocos2dxGLSurfaceView) {
    	mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
    }
        
    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        super.onKeyDown(pKeyCode, pKeyEvent);

		// BACK returns focus to the GL view
		if (pKeyCode == KeyEvent.KEYCODE_BACK)
		{
			mCocos2dxGLSurfaceView.requestFocus();
		}
        // Returning true marks every key as handled once the superclass has processed it.
        return true;
    }
    
}
