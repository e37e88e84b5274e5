/*
 * A GLSurfaceView that builds its own OpenGL ES 2 context and forwards context creation,
 * destruction and touch input to an OrionFragment, which is also its renderer. setOrionFragment
 * must run before the surface gets a context or a touch, since those callbacks use mOrionFragment
 * without a null check.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fi.solnotec.log.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * GL surface that renders Orion content through an OrionFragment and forwards
 * EGL context events and touch events to it.
 */
public class OrionView extends GLSurfaceView implements GLSurfaceView.EGLContextFactory {
    private static String TAG = "OrionView";

    /**
     * EGL10 has no name for this attribute, so its EGL value is declared here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    
    private OrionFragment mOrionFragment;
    
    
    public OrionView( Context context ) {
        super(context);
        Logger.logD( TAG, "Constructor - 1, thread = " + Thread.currentThread().getName() );
        init( context );
    }

    public OrionView( Context context, AttributeSet attrs ) {
        super(context, attrs);
        Logger.logD( TAG, "Constructor - 2, thread = " + Thread.currentThread().getName() );
        init( context );
    }
    
    private void init( Context context )
	{
		// Both calls must precede setRenderer, which GLSurfaceView enforces; setRenderer happens
		// later in setOrionFragment.
		setEGLContextFactory( this );
		
		setEGLContextClientVersion(2); 
	}
	 
	void setOrionFragment( OrionFragment fragment )
	{
		mOrionFragment = fragment;
		setRenderer( mOrionFragment );
		// Called after setRenderer because render mode needs the GL thread that setRenderer
		// starts; frames are then drawn only on request.
		setRenderMode( RENDERMODE_WHEN_DIRTY );
	}

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig eglConfig) {
		
		Logger.logD( TAG, "EGL context (" + Thread.currentThread().getName() + "): " + "creating context" );

        // Key/value pairs ended by EGL_NONE, asking for an ES 2 context to match the version set
        // in init.
        int[] attribList = new int[]{ EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        
	    EGLContext eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);

        // eglGetError() clears the error state, so read it only once
        int error = egl.eglGetError();
        // The fragment learns of the context only on success; on failure the result is still
        // returned for GLSurfaceView to handle.
        if ( error == EGL10.EGL_SUCCESS )
        {
           	mOrionFragment.onEGLContextCreated( display, eglContext );
           	
        } else {
        	Logger.logE( TAG, "Could not create EGL context: error = " + error );
        }
	     
		return eglContext;
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display,
			EGLContext context) {
		
		Logger.logD( TAG, "EGL context (" + Thread.currentThread().getName() + "): " + "destroying context" );
		
		
		// Notified before eglDestroyContext so the fragment still acts while the context exists.
		mOrionFragment.onEGLContextDestroyed( display, context );
		
		egl.eglDestroyContext( display, context );
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		final int action = ev.getActionMasked();
		final int pointerCount = ev.getPointerCount();
		
        if ( action==MotionEvent.ACTION_MOVE )
        {
	        // Batched MOVE samples are replayed oldest first. With 2 pointers and 3 samples this
	        // makes 6 calls, with the last flag true for pointer 1 of each sample. The else branch
	        // below then adds the current positions.
	        for ( int h=0; h<ev.getHistorySize(); h++ ) 
	        {
	            for ( int i=0; i<pointerCount; i++ )
	            {
	            	mOrionFragment.onTouchEvent( action, 
	            							  ev.getPointerId( i ),
	                                          ev.getHistoricalX(i, h), 
	                                          ev.getHistoricalY(i, h), 
	                                          ev.getHistoricalEventTime(h), 
	            							  (i == pointerCount - 1) );
	            }
	        }
	    }
	        
        // Only the pointer at getActionIndex, the one that went down or up, is reported.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
        {
            int pointerIndex = ev.getActionIndex();
        	mOrionFragment.onTouchEvent( 
        			action, 
					ev.getPointerId(pointerIndex),
					ev.getX( pointerIndex ),
					ev.getY( pointerIndex ),
					ev.getEventTime(),
					true);
        	
        } else {
        
	        for ( int i=0; i<pointerCount; i++ ) 
	        {
	        	mOrionFragment.onTouchEvent( action, 
	        							  ev.getPointerId( i ),
	                                      ev.getX( i ), 
	                                      ev.getY( i ), 
	        							  ev.getEventTime(),
	        							  (i == pointerCount - 1) );
	        }
        }
   
        // Always consumed so that later events of the gesture keep arriving.
        return true;
	}
}
