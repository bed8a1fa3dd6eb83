/*
 * Sets up a GLES 2 surface whose renderer only reports GL details: when the surface is created, it
 * passes the GL object to the activity's device info.
 */
package com.norrivik.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL surface. Its GL thread is the one EngineGlobals.runInGLThread posts to; once the
 * surface exists the GL context is handed to the device info. Drawing itself is the engine's.
 */
public class EngineGLSurfaceView extends GLSurfaceView
{
	public EngineGLSurfaceView(Context context)
	{
		super(context);
		init();
	}

	public EngineGLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// Must come before setRenderer, because the client version cannot be changed once a
		// renderer is set.
		setEGLContextClientVersion(2);
		setRenderer(new Renderer()
		{
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				DeviceInfoInterface info = EngineActivity.getDeviceInfo();
				// This is null before any EngineActivity has run onCreate, and the graphics info
				// is then skipped.
				if (info != null)
					info.initGraphicsInfo(gl);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
			}

			@Override
			public void onDrawFrame(GL10 gl)
			{
			}
		});
	}
}
