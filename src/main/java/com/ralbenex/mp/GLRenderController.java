/*
 * Owns the OpenGL surface view for a core activity: it picks the view's pixel format and EGL bit
 * depths, creates the frame renderer, and forwards lifecycle, touch, back-press and
 * device-orientation events. The constructor sets up the view and calls setupEglConfig, which ends
 * by calling createRenderer. After that, pause, resume and destroy drive the view and renderer,
 * handing renderer and controller work to glView.p as runnables. Orientation readings flow from
 * OrientationSensor through onOrientationChanged to applyRotation. The core is held weakly, so
 * getCore can return null once it is collected.
 */
package com.ralbenex.mp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.opengl.GLES10;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import unnamed.DisplayHelper;
import unnamed.OrientationWatcher;
import unnamed.RenderView;

public class GLRenderController
{

	public GlFrameRenderer renderer;
	public OrientationSensor controller;
	public RenderView glView;
	public WeakReference<NeutronMPCore> coreRef;

	public boolean landscape=false, upsideDown=false;
	public int rotationOffset=0;

	/**
	 * Static, so the EGL config is searched for once and reused by every controller in the
	 * process. A failed search leaves it null, so the next setupEglConfig call tries again.
	 */
	public static EglConfigChooser.ChosenConfig sConfig;
	public boolean paused=false;

	public boolean touchActive=false;
	public int touchPointerId=0;

	public GLRenderController(NeutronMPCore core)
	{
		coreRef=new WeakReference<NeutronMPCore>(core);

		landscape=false;
		glView=new RenderView(core, this);

		if (NeutronMP.isSdkAtLeast11())
		{
			core.getWindow().addFlags(WindowManager.LayoutParams.
				FLAG_HARDWARE_ACCELERATED);
		}

		if (!NeutronMP.isSdkAtLeast9())
		{
			glView.getHolder().setType(
				SurfaceHolder.SURFACE_TYPE_GPU);
		}

		glView.setFocusable(true);
		glView.setFocusableInTouchMode(true);

		if (NeutronMP.isSdkAtLeast26())
		{
			this.glView.setDefaultFocusHighlightEnabled(false);
		}

		glView.requestFocus();

		// Must run before setupEglConfig, because createRenderer reads isPreservingEglContext to
		// build the renderer.
		preserveEglContext();

		// Both branches request version 1 with a translucent first try. Only the non-auto-rotate
		// branch hides the wallpaper, gives the view an opaque black background and puts it on
		// top.
		if (core.isAutoRotateEnabled())
		{
			core.showWallpaper();
			setupEglConfig(1, true);
		}
		else
		{
			core.hideWallpaper();
			setupEglConfig(
				1,
				true);
			glView.setBackgroundColor(0xFF000000);
			glView.setZOrderOnTop(true);
		}
	}

	public final void createRenderer()
	{
		renderer=new GlFrameRenderer(getCore(), isPreservingEglContext());
		glView.setRenderer(renderer);
		// continuous rendering
		glView.setRenderMode(1);
	}

	public void preserveEglContext()
	{
		if (glView!=null)
		{
			glView.setPreserveEGLContextOnPause(true);
		}
	}

	public boolean isPreservingEglContext()
	{
		if (glView!=null)
		{
			return glView.getPreserveEGLContextOnPause();
		}
		return false;
	}

	public NeutronMPCore getCore()
	{
		return coreRef.get();
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

	//////////////////////////////////////////////////////
	// Orientation

	public int getCurrentOrientation()
	{
		// Maps rotation and shape to 0 or 270. A portrait-shaped window at 0 or 180 gives 0, and
		// at 90 or 270 gives 270; a landscape-shaped one gives the reverse. For example, rotation
		// 90 with width greater than height gives 0.
		final DisplayInfo di=getDisplayInfo();

		// translate the window rotation to a proper screen orientation
		switch (di.rotation)
		{
			case 0:
				return di.portrait ? 0 : 270;
			case 90:
				return di.portrait ? 270 : 0;
			case 180:
				return di.portrait ? 0 : 270;
			case 270:
				return di.portrait ? 270 : 0;
		}
		return 0;
	}

	public DisplayInfo getDisplayInfo()
	{
		final Display display=
			((WindowManager)getCore().getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		final DisplayMetrics dm=new DisplayMetrics();
		display.getMetrics(dm);
		final int rotation=DisplayHelper.getRotation(display);
		// Portrait means strictly narrower than tall, so a square display counts as landscape.
		final boolean portrait=dm.widthPixels<dm.heightPixels;

		int degrees=0;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees=0;
				break;
			case Surface.ROTATION_90:
				degrees=90;
				break;
			case Surface.ROTATION_180:
				degrees=180;
				break;
			case Surface.ROTATION_270:
				degrees=270;
				break;
		}

		final DisplayInfo ret=new DisplayInfo();;
		ret.rotation=degrees;
		ret.portrait=portrait;
		return ret;
	}

	public RenderView getGlView()
	{
		return glView;
	}

	// Called on the GL thread: binds the texture the engine draws into.
	public void applyTextureId(int textureId)
	{
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
	}

	/**
	 * Finishes by calling createRenderer, so each call builds a new renderer. If the config search
	 * fails, it posts a finish to the core and returns before touching the view.
	 */
	public final void setupEglConfig(int configuredOpenGlVersion, boolean retry)
	{
		if (sConfig==null)
		{
			try
			{
				sConfig=new EglConfigChooser().findBestConfig();
			}
			catch (Throwable ee)
			{
				ee.printStackTrace();
				getCore().postFinish(false);
				return;
			}
		}
		// -1 is PixelFormat.OPAQUE. It stays in place when the opaque branch finds neither a 565
		// nor an 888 config.
		int px_fmt= -1;
		if (retry)
		{
			if (sConfig.has8888)
			{
				px_fmt=PixelFormat.TRANSLUCENT;
			}
			else
			{
				// With no 8888 config the translucent try is dropped and the opaque branch below
				// runs instead.
				getCore().service.postEvent(26, 5, 0L);
				retry=false;
			}
		}
		// Pick an opaque format: RGB 565 when supported, RGB 888 where preferred
		if (!retry)
		{
			// The system property is read once per process into the static rgb565Cache, as 1 for
			// true or 0 for false; -1 means it has not been read yet.
			if (rgb565Cache<0)
			{
				rgb565Cache=NeutronMP.
					getSystemPropertyBool("ro.opengles.surface.rgb565",false) ? 1 : 0;
			}
			boolean use565=rgb565Cache==1;
			if (!use565)
			{
				use565=!sConfig.has8888||GLSurfaceView.getEGLConfigRGB565Only();
			}
			if (sConfig.has565)
			{
				px_fmt=PixelFormat.RGB_565;
			}
			else
			{
				use565=false;
			}
			// RGB_888 overrides 565 when an 888 config exists and either 565 is unsupported or,
			// from API 9, 565 is not required. For example: has565, has888 and has8888 all true,
			// the property false, GLSurfaceView.getEGLConfigRGB565Only false and API 9 or later
			// give RGB_888.
			if (((NeutronMP.isSdkAtLeast9()&&!use565)||!sConfig.has565)&&sConfig.has888)
			{
				px_fmt=PixelFormat.RGB_888;
			}
		}

		// Channels default to 8 bits with no alpha. RGB_565 narrows them to 5, 6 and 5, and
		// translucent or RGBA_8888 formats add 8 alpha bits.
		int bpr=8, bpg=8, bpb=8, bpa=0;

		if (px_fmt==PixelFormat.RGB_565)
		{
			bpr=5;
			bpg=6;
			bpb=5;
		}

		// translucent and 8888 surfaces get an alpha channel
		if ((px_fmt==PixelFormat.TRANSLUCENT)||
			(px_fmt==PixelFormat.RGBA_8888))
		{
			bpa=8;
		}

		glView.getHolder().setFormat(px_fmt);

		if (configuredOpenGlVersion==1)
		{
			glView.r(bpr, bpg,bpb,bpa,16,0);
		}
		else
		{
			glView.setEGLContextClientVersion(configuredOpenGlVersion);
			glView.r(bpr,bpg,bpb,bpa,16,0);
		}

		createRenderer();
	}

	public static int rgb565Cache=-1;

	public boolean shouldSkipFrame()
	{
		return paused||renderer.ready;
	}

	public void postBackPress()
	{
		glView.p(new Runnable()
		{
			@Override
			public void run()
			{
				dispatchBackPressed(GLRenderController.this);
			}
		});
	}

	public static void dispatchBackPressed(GLRenderController me)
	{
		me.handleBackPressed();
	}

	/**
	 * Pauses the renderer first, then releases orientation and sleeps 10 ms before detaching the
	 * view and releasing the renderer. Afterwards renderer, glView and coreRef are null, so
	 * methods that dereference them must not be called again.
	 */
	public void destroy()
	{
		if ((renderer!=null)&&(!paused))
		{
			pause(false);
		}
		releaseOrientation();
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException ex)
		{
		}
		if (glView!=null)
		{
			if (!paused)
			{
				glView.n();
				paused=true;
			}
			glView.t();
		}
		ViewParent vp=glView.getParent();
		if ((vp!=null)&&(vp instanceof ViewGroup))
		{
			((ViewGroup)vp).removeView(glView);
		}
		if (renderer!=null)
		{
			renderer.release();
		}

		if (coreRef!=null)
		{
			coreRef.clear();
		}

		renderer=null;
		coreRef=null;
		glView=null;
	}

	/**
	 * Sets paused first, so shouldSkipFrame reports true before any runnable runs. The runnables
	 * read controller and renderer through the static getters and check for null at run time,
	 * since destroy may clear those fields in between. keepGlContext picks updateVisibility
	 * instead of hide.
	 */
	public void pause(boolean keepGlContext)
	{
		paused=true;

		if (controller!=null)
		{
			glView.p(new Runnable()
			{
				@Override
				public void run()
				{
					if (getController(GLRenderController.this)!=null)
					{
						getController(GLRenderController.this).disable();
					}
				}
			});
		}

		if (glView!=null)
		{
			if (keepGlContext)
			{
				glView.p(new Runnable()
				{
					@Override
					public void run()
					{
						if (getRenderer(GLRenderController.this)!=null)
						{
							getRenderer(GLRenderController.this).
								updateVisibility(
								isPreservingEglContext(),false
							);
						}
					}
				});
			}
			else
			{
				glView.p(new Runnable()
				{
					@Override
					public void run()
					{
						if (getRenderer(GLRenderController.this)!=null)
						{
							getRenderer(GLRenderController.this).
								hide();
						}
					}
				});
			}

			Thread.yield();
			glView.n();
		}
	}

	/**
	 * Passes controller enable and renderer onIdle to glView.p with the same run-time null checks
	 * as pause. paused is cleared only after both are handed over.
	 */
	public void resume()
	{
		if (controller!=null)
		{
			glView.p(new Runnable()
			{
				@Override
				public void run()
				{
					if (getController(GLRenderController.this)!=null)
					{
						getController(GLRenderController.this).enable();
					}
				}
			});
		}
		glView.o();
		glView.p(new Runnable()
		{
			@Override
			public void run()
			{
				if (getRenderer(GLRenderController.this)!=null)
				{
					getRenderer(GLRenderController.this).onIdle();
				}
			}
		});

		paused=false;
	}

	/**
	 * Back finishes the core unless a visible renderer exists and NeutronMP.UIOnBackButton returns
	 * false; in that case the press is ignored here.
	 */
	public final void handleBackPressed()
	{
		if ((renderer!=null)&&(renderer.isVisible())&&
			(!NeutronMP.UIOnBackButton()))
		{
			return;
		}
		getCore().postFinish(false);
	}

	public void onOrientationChanged(int orientation)
	{
		if (orientation==OrientationEventListener.ORIENTATION_UNKNOWN)
		{
			return;
		}

		// Adds rotationOffset and wraps the result into 0..359. For example, 300 with an offset of
		// 270 gives 570, then 210. When the system accelerometer-rotation setting is 0, the core's
		// rotationDegrees replaces the sensor value. An absent setting reads as 1, which keeps the
		// sensor value.
		if (coreRef!=null)
		{
			orientation=orientation+rotationOffset;

			while (orientation>=360)
			{
				orientation=orientation-360;
			}

			// If auto rotate is off, use the core's fixed rotation instead of the sensor value.
			int accelerometer_rotation=Settings.System.
				getInt(getCore().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,1);
			if (accelerometer_rotation==0)
			{
				orientation=getCore().rotationDegrees;
			}
			applyRotation(orientation);
		}
	}

	/**
	 * The third coordinate sent to the engine is the renderer's height or width state, chosen by
	 * is_h, minus z_pos2. Only DOWN stores the pointer id. MOVE, UP and CANCEL use the stored id
	 * and are ignored until a DOWN arrives, and UP or CANCEL reset the id to -1.
	 */
	public void onTouchEvent(
		final int pointerId, int touchState,
		final float x, final float y, final float z_pos2, final boolean is_h)
	{
		if ((getCore().service!=null)&&(renderer!=null))
		{
			final float tat=is_h ?
				renderer.heightState.getValue() :
				renderer.widthState.getValue();

			switch (touchState)
			{
				case MotionEvent.ACTION_DOWN:
					touchActive=true;
					touchPointerId=pointerId;

					NeutronMP.INPOnTouchDown(pointerId,
						x, y, tat-z_pos2);

					break;
				case MotionEvent.ACTION_MOVE:

					if (touchActive&&
						(touchPointerId!=-1))
					{

						NeutronMP.INPOnTouchMove(touchPointerId,x, y, tat-z_pos2);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (touchActive&&
						(touchPointerId!=-1))
					{

						NeutronMP.INPOnTouchUp(touchPointerId, x, y, tat-z_pos2);

						touchActive=false;
						touchPointerId=-1;
					}
					break;
			}
		}
	}

	/**
	 * Sorts the angle into four ranges with gaps between them: 241..309 is landscape, 146..224
	 * upside-down portrait, 61..124 upside-down landscape, and above 335 or below 25 portrait. An
	 * angle in a gap, such as 130, keeps the previous flags. The core is told only when a flag
	 * changes, with 3 for landscape and 1 otherwise.
	 */
	public void applyRotation(int orientation)
	{
		if (coreRef!=null)
		{
			boolean l=landscape, u=upsideDown;

			if ((orientation>240)&&(orientation<310))
			{
				landscape=true;
				upsideDown=false;
			}
			else if ((orientation>145)&&(orientation<225))
			{
				landscape=false;
				upsideDown=true;
			}
			else if ((orientation>60)&&(orientation<125))
			{
				landscape=true;
				upsideDown=true;
			}
			else if ((orientation>335)||(orientation<25))
			{
				landscape=false;
				upsideDown=false;
			}

			if ((landscape!=l)||(upsideDown!=u))
			{
				getCore().postOrientationLock((landscape ? 3 : 1),upsideDown);
			}
		}
	}

	public void initOrientation()
	{
		controller=new OrientationSensor(getCore(),SensorManager.SENSOR_DELAY_NORMAL);
		rotationOffset=getCurrentOrientation();

		// If the sensor cannot detect or fails to enable, the configuration decides instead.
		// Landscape applies 270, which sets landscape and clears upside-down; portrait leaves the
		// flags unchanged.
		if (!(controller.canDetect()&&controller.enable()))
		{
			try
			{
				if (getCore().getResources().getConfiguration().orientation==
					Configuration.ORIENTATION_LANDSCAPE)
				{
					applyRotation(270);
				}
			}
			catch (Throwable ee)
			{
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Creates the sensor only once; later calls return while controller is set, until
	 * releaseOrientation clears it.
	 */
	public void ensureOrientation()
	{
		if (controller!=null)
		{
			return;
		}

		initOrientation();
	}

	public void releaseOrientation()
	{
		if (controller!=null)
		{
			controller.release();
		}
		controller=null;
	}

	public static OrientationSensor getController(GLRenderController me)
	{
		return me.controller;
	}

	public static GlFrameRenderer getRenderer(GLRenderController me)
	{
		return me.renderer;
	}

	public class OrientationSensor extends OrientationWatcher
	{
		public OrientationSensor(Context context, int rate)
		{
			super(context, rate);
		}

		@Override
		public void onOrientation(int orientation)
		{
			try
			{
				GLRenderController.this.onOrientationChanged(orientation);
			}
			catch (Throwable ee)
			{
				ee.printStackTrace();
			}
		}
	}

	public class DisplayInfo
	{
		public int rotation;
		public boolean portrait;
	}
}
