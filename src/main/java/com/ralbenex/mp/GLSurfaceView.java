package com.ralbenex.mp;

import android.content.Context;
import android.os.Build;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view of the native UI, on the platform's GLSurfaceView. Its renderer's frame call returns
 * the engine's frame result (negative once the UI has ended), which the renderer acts on itself.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView
{
	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		int drawFrame(GL10 gl);
	}

	public GLSurfaceView(Context context)
	{
		super(context);
	}

	/**
	 * Surfaces before API 9 come in RGB 565 only.
	 */
	public static boolean getEGLConfigRGB565Only()
	{
		return Build.VERSION.SDK_INT<9;
	}

	public void setRenderer(final Renderer renderer)
	{
		// Adapts this three-method renderer to the platform's renderer; every callback runs on the
		// GL thread, not the caller's.
		super.setRenderer(new android.opengl.GLSurfaceView.Renderer()
		{
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				renderer.onSurfaceCreated(gl, config);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				renderer.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl)
			{
				// The platform's onDrawFrame returns nothing, so the int from drawFrame stops
				// here; a negative result must be handled inside the renderer.
				renderer.drawFrame(gl);
			}
		});
	}

	// Chooses the EGL config by channel, depth and stencil sizes.
	public void r(int red, int green, int blue, int alpha, int depth, int stencil)
	{
		// Must be called before setRenderer, because the platform rejects a config chooser set
		// afterwards.
		setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
	}

	// Runs the event on the GL thread.
	public void p(Runnable event)
	{
		queueEvent(event);
	}

	/**
	 * Pauses rendering, which the platform view needs from the activity's onPause; o resumes it.
	 */
	public void n()
	{
		onPause();
	}

	public void o()
	{
		onResume();
	}

	// Tears the paused view down: its surface and GL thread go with the window.
	public void t()
	{
		onDetachedFromWindow();
	}
}
