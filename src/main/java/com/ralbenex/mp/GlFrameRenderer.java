/*
 * Drives a native UI from a GL surface: the surface callbacks record sizes and set flags, and
 * drawFrame acts on those flags before running one native frame. onSurfaceChanged stores the new
 * size through onSizeChanged and then updateSizeState, raises needsRelayout when the short or long
 * side changes, and sets viewportReady. The next drawFrame clears the screen, and
 * processPendingUpdates then shows the UI, re-reports visibility or pushes the display size. The
 * ready and visible flags are shared by every path: updateVisibility does nothing while ready is
 * true, and showUi sets ready from what the native side reports. Visibility changes post message 0
 * or 1 to the core's handler.
 */
package com.ralbenex.mp;

import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GlFrameRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Held weakly, but every method calls coreRef.get() without a null check, so the renderer must
	 * only be driven while the core is alive and before release().
	 */
	public WeakReference<NeutronMPCore> coreRef;
	/**
	 * Gate for updateVisibility, which returns at once while this is true; showUi and
	 * onSurfaceCreated clear it.
	 */
	public boolean ready;
	public boolean visible;
	public boolean needsRelayout;
	public AppUtil.IntBox widthState;
	public AppUtil.IntBox heightState;
	public int lastWidth;
	public int lastHeight;
	public int width;
	public int height;
	/**
	 * Set by onSurfaceChanged; drawFrame only clears and processes updates while it is true, and
	 * processPendingUpdates consumes it.
	 */
	public boolean viewportReady;
	public boolean viewportChanged;
	public boolean allowDeferred;
	/**
	 * -1 means nothing pending; a set id is applied on the GL thread at the end of
	 * processPendingUpdates.
	 */
	public int pendingTextureId;
	
	public GlFrameRenderer( NeutronMPCore core, boolean flag )
	{
		coreRef = new WeakReference<NeutronMPCore>( core );
		ready = true;
		visible = false;
		needsRelayout = false;
		widthState = new AppUtil.IntBox( 0 );
		heightState = new AppUtil.IntBox( 0 );
		lastWidth = 0;
		lastHeight = 0;
		width = 0;
		height = 0;
		viewportReady = false;
		viewportChanged = false;
		pendingTextureId = -1;
		allowDeferred = flag;
	}

	@Override
	public void onSurfaceCreated( GL10 gl, EGLConfig config )
	{
		// A surface recreated while the UI is shown and not gated must be laid out again.
		if( visible && !ready )
			needsRelayout = true;
		
		swapBuffersIfNeeded();
		// ready is cleared first so the following updateVisibility call is not skipped and reports
		// init=true to the native side.
		ready = false;
		updateVisibility( false, true );
	}

	@Override
	public int drawFrame( GL10 gl10 )
	{
		boolean ok = false;
		
		boolean result = ready;
		
		boolean lastResult = !result;
		
		if( viewportReady )
		{
			// ok records whether the UI was already shown and ungated before the pending updates
			// ran.
			ok = visible && !result;
			
			try
			{
				gl10.glClear( 0x00004000 ); // GL_COLOR_BUFFER_BIT
				gl10.glFlush();
				processPendingUpdates( gl10 );
			}
			catch( Throwable t )
			{
				t.printStackTrace();
				
				// Any failure while clearing or updating shows a toast, finishes the core and
				// skips the native frame.
				Toast toast = Toast.makeText( coreRef.get(), "Neutron UI: low memory? Try closing uneeded apps!", Toast.LENGTH_SHORT );
				if( toast != null )
					toast.show();
				
				coreRef.get().postFinish( false );
				
				return 0;
			}
			
			result = ready;
			// Example: visible true and ready false on entry give ok true, so lastResult is false
			// and this call returns 0 without a native frame; the frame runs only when ready is
			// still false and ok was false.
			lastResult = !result && !ok;
		}
		
		if( !lastResult )
			return 0;
		
		// A negative native result hides the UI and finishes the core; the value is still
		// returned.
		int i = NeutronMP.APPRunOneFrame();
		if( i < 0 )
		{
			updateVisibility( false, false );
			coreRef.get().postFinish( true );
		}
		
		return i;
	}

	public void onIdle()
	{
		
	}

	@Override
	public void onSurfaceChanged( GL10 gl, int w, int h )
	{
		// While shown and ungated, a cached viewport is tried first; if it applies, the size state
		// and viewportReady are left untouched.
		if( visible && !ready )
		{
			if( applyCachedViewport( gl, w, h ) )
				return;
		}
		else
			restoreViewportIfChanged( gl );
		
		onSizeChanged( w, h );
		updateSizeState( w, h );
		
		viewportReady = true;
	}
	
	public final boolean applyCachedViewport( GL10 gl, int w, int h )
	{
		// Only used while the soft keyboard is up or a shifted viewport is still active.
		if( !coreRef.get().softInputShown && !viewportChanged )
			return false;
		
		// Compares the portrait test of width against lastHeight with that of the new size; if
		// they differ, the cache is skipped and a full size update follows.
		if( ( width < lastHeight ) != ( w < h ) )
		{
			viewportChanged = coreRef.get().softInputShown;
			return false;
		}
		
		// The old-size viewport is top-aligned. Example: h 900 and height 1600 give y -700, so the
		// top edge meets the surface top and the lower part is cut off.
		gl.glViewport( 0, h - height, width, height );
		// Remembers the shift so restoreViewportIfChanged can later reset the viewport to the full
		// size.
		viewportChanged = coreRef.get().softInputShown;
		
		return true;
	}
	
	public final void restoreViewportIfChanged( GL10 gl )
	{
		if( viewportChanged )
		{
			gl.glViewport( 0, 0, width, height );
			viewportChanged = false;
		}
	}
	
	public final void swapBuffersIfNeeded()
	{
		// Only does anything on an emulator; any EGL error is ignored.
		if( !NeutronMP.isEmulator() )
			return;
		
		try
		{
			final EGL10 egl = (EGL10)EGLContext.getEGL();
			if( egl == null )
				return;
			
			final EGLDisplay display = egl.eglGetCurrentDisplay();
			final EGLSurface surface = egl.eglGetCurrentSurface( EGL10.EGL_DRAW );
			if( display == EGL10.EGL_NO_DISPLAY || surface == EGL10.EGL_NO_SURFACE )
				return;
			
			egl.eglSwapBuffers( display, surface );
		}
		catch( Throwable t )
		{
		}
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

	public void release()
	{
		if( coreRef != null )
			coreRef.clear();
		
		// After this, no other method may be called, since they all dereference coreRef.
		coreRef = null;
		widthState = null;
		heightState = null;
	}

	public final void showUi( GL10 gl, boolean force )
	{
		// Already visible means nothing to do unless force is set, which restarts the native UI
		// instead.
		if( visible && !force )
			return;
		
		updateDisplaySize();
		
		visible = !force ? NeutronMP.UIOnVisible( false, false, true ) : NeutronMP.UIRestart();
		needsRelayout = false;
		coreRef.get().postProgress( 100 );
		
		if( visible )
		{
			// Visible sends message 0 and opens the gate; otherwise message 1 is sent and ready
			// stays true, so updateVisibility is skipped.
			Message.obtain( coreRef.get().handler, 0 ).sendToTarget();
			ready = false;
		}
		else
		{
			Message.obtain( coreRef.get().handler, 1 ).sendToTarget();
			ready = true;
		}
	}

	public boolean isVisible()
	{
		return visible;
	}
	
	public final AppUtil.IntPair getScreenSize( boolean isMultiWindowActive )
	{
		DisplayMetrics metrics = coreRef.get().getResources().getDisplayMetrics();
		
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		
		// In multi-window, landscape metrics are swapped. Example: 2400x1080 becomes (1080, 2400).
		if( screenWidth > screenHeight && isMultiWindowActive )
		{
			int tmp = screenWidth; 
			screenWidth = screenHeight;
			screenHeight = tmp;
		}
		
		final AppUtil.IntPair size = new AppUtil.IntPair( screenWidth, screenHeight );
		return size;
	}
	
	public final AppUtil.IntPair querySurfaceSize()
	{
		try
		{
			final EGL10 egl = (EGL10)EGLContext.getEGL();
			if( egl == null )
				return null;
			
			final EGLDisplay display = egl.eglGetCurrentDisplay();
			// Returns null on any failure or when either side is 1 or less.
			final EGLSurface surface = egl.eglGetCurrentSurface( EGL10.EGL_READ );
			if( display == EGL10.EGL_NO_DISPLAY || surface == EGL10.EGL_NO_SURFACE )
				return null;
			
			final int[] ws = new int[ 1 ];
			final int[] hs = new int[ 1 ];
			
			if( !egl.eglQuerySurface( display, surface, EGL10.EGL_WIDTH, ws ) )
				return null;
			
			if( !egl.eglQuerySurface( display, surface, EGL10.EGL_HEIGHT, hs ) )
				return null;
			
			if( ws[ 0 ] <= 1 || hs[ 0 ] <= 1 )
				return null;
			
			return new AppUtil.IntPair( ws[ 0 ], hs[ 0 ] );
		}
		catch( Throwable t )
		{
			return null;
		}
	}
	
	public final void updateSizeState( int w, int h )
	{
		final int prev_width = lastWidth;
		final int prev_height = lastHeight;
		
		final boolean isMultiWindowActive = coreRef.get().isMultiWindowActive();
		
		final AppUtil.IntPair screen_size = getScreenSize( isMultiWindowActive );
		
		// Uses the second value in portrait or multi-window, and the first value otherwise.
		if( w < h || isMultiWindowActive )
			widthState.setValue( screen_size.second );
		else
			widthState.setValue( screen_size.first );
		
		AppUtil.IntPair view_size;
		// Reads the width and height fields, which onSizeChanged has just set; it must run first.
		if( isMultiWindowActive )
			view_size = new AppUtil.IntPair( width, height );
		else
			view_size = new AppUtil.IntPair( width < height ? width : height, height > width ? height : width );
		
		lastWidth = view_size.first;
		lastHeight = view_size.second;
		
		// The first call, with zero previous sizes, never asks for a relayout.
		if( prev_width != 0 && prev_height != 0 )
		{
			if( prev_width != view_size.first || prev_height != view_size.second )
				needsRelayout = true;
		}
	}
	
	public final void onSizeChanged( int w, int h )
	{
		int prev_width = width;
		int prev_height = height;
		
		// Checked only when both old and new sizes are non-square with the same orientation; the
		// short sides are compared, then the long sides.
		if( w != h && prev_width != 0 && prev_height != 0 &&
			prev_width != prev_height && ( prev_width < prev_height ) == ( w < h ) )
		{
			final int f1 = prev_width < prev_height ? prev_width : prev_height;
			final int f2 = w < h ? w : h;
			
			if( f1 != f2 )
				needsRelayout = true;
			else
			{
				final int s1 = prev_height > prev_width ? prev_height : prev_width;
				final int s2 = h > w ? h : w;
				
				if( s1 != s2 )
					needsRelayout = true;
			}
		}
		
		width = w;
		height = h;
		
		// At startup, waits 50 ms and takes the size from EGL. The values are swapped when the
		// orientation test differs, so the callback's orientation is kept. This happens only once.
		if( coreRef.get().startupDelayPending )
		{
			try
			{
				Thread.sleep( 50 );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
			
			AppUtil.IntPair queried_size = querySurfaceSize();
			if( queried_size != null )
			{
				boolean prev_portrait = width >= height;
				boolean q_portrait = queried_size.first >= queried_size.second;
				
				width = queried_size.first;
				height = queried_size.second;
				
				if( ( prev_portrait && !q_portrait ) || ( !prev_portrait && q_portrait ) )
				{
					int tmp = width;
					width = height;
					height = tmp;
				}
			}
			
			coreRef.get().startupDelayPending = false;
		}
		
		// Compared again against the possibly replaced size, so a startup correction can also
		// trigger a relayout.
		if( prev_width != 0 && prev_height != 0 )
		{
			final int f1 = width < height ? width : height;
			final int f2 = prev_width < prev_height ? prev_width : prev_height;
			
			if( f1 != f2 )
				needsRelayout = true;
			else
			{
				final int s1 = height > width ? height : width;
				final int s2 = prev_height > prev_width ? prev_height : prev_width;
				
				if( s1 != s2 )
					needsRelayout = true;
			}
		}
		
		heightState.setValue( height );
	}

	public void updateVisibility( boolean animate, boolean init )
	{
		if( ready )
			return;
		
		ready = true;
		
		boolean c = false;
		// Deferral needs both animate and allowDeferred; an active viewport shift cancels it and
		// refreshes viewportChanged from the keyboard state.
		if( animate && allowDeferred )
			c = true;
		
		if( viewportChanged )
		{
			viewportChanged = coreRef.get().softInputShown;
			c = false;
		}
		
		// A true native result means the UI is hidden.
		if( NeutronMP.UIOnVisible( init, c, false ) )
			visible = false;
		else
			visible = true;
		
		if( !visible )
			return;
		
		Message.obtain( coreRef.get().handler, 1 ).sendToTarget();
	}

	public final void processPendingUpdates( GL10 gl )
	{
		if( viewportReady )
		{
			viewportReady = false;
			
			if( !visible )
				showUi( gl, false );
			else
			{
				// A relayout re-reports visibility and keeps viewportReady set, so the next frame
				// processes updates again.
				if( needsRelayout )
				{
					needsRelayout = false;
					updateVisibility( false, false );
					viewportReady = true;
				}
				else if( ready )
					showUi( gl, false );
			}
			
			if( visible )
				updateDisplaySize();
		}
		
		if( pendingTextureId != -1 )
		{
			coreRef.get().getEngine().applyTextureId( pendingTextureId );
			pendingTextureId = -1;
		}
	}

	public final void updateDisplaySize()
	{
		final int multiWindow = coreRef.get().isMultiWindowActive() ? 1 : 0;
		// Negative width and height tell the native side that multi-window is active.
		if( multiWindow != 0 )
			NeutronMP.UIOnDisplaySize( lastWidth, lastHeight, -width, -height );
		else
			NeutronMP.UIOnDisplaySize( lastWidth, lastHeight, width, height );
	}

	public void hide()
	{
		updateVisibility( false, false );
	}
}
