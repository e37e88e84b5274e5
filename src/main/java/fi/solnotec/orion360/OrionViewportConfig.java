package fi.solnotec.orion360;

import android.graphics.RectF;

/**
 * 
 * This class holds viewport settings (rectangle, Z order and coordinate type), where object is used by {@code OrionViewport}. 
 *
 */
public class OrionViewportConfig extends OrionObjectBase {
	
	private static final String TAG = "OrionViewportConfig";
	
	/**
	 * Enumeration of available viewport coordinate types, which can be used to define which window coordinate system is
	 * assigned as an origin in definition of viewport rectangle.
	 *   
	 */
	public static enum CoordinateType {
		/**
		 * The value field, not the ordinal, is what commitNative sends to native code.
		 */
		UNFIXED(0),
		UNFIXED_LANDSCAPE(1),
		UNFIXED_PORTRAIT(2),
		FIXED_NATURAL(3),
		FIXED_LANDSCAPE(4),
		FIXED_PORTRAIT(5);
		
		int value;
		
		private CoordinateType( int _value) {
			value = _value;
		}
		
	}
	
	/**
	 * Predefined viewport rectangles that can be used by OrionViewportConfig instances.
	 */
	public static final RectF[] VIEWPORT_CONFIG_SPLIT_VERTICAL = new RectF[] {
		new RectF( 0f, 0.5f, 1f, 0f ),
		new RectF( 0f, 1f, 1f, 0.5f ),
	};
	
	public static final RectF[] VIEWPORT_CONFIG_SPLIT_HORIZONTAL = new RectF[] {
		new RectF( 0f, 1f, 0.5f, 0f ),
		new RectF( 0.5f, 1f, 1f, 0f ),
	};
	
	public static final RectF[] VIEWPORT_CONFIG_FULL = new RectF[] {
		new RectF( 0f, 1f, 1f, 0f ),
	};
	
	/**
	 * These entries extend outside 0..1: they cover y 1..2, 0..1 and -1..0, so only the middle one
	 * lies inside the window.
	 */
	public static final RectF[] VIEWPORT_CONFIG_STACKED_VERTICAL = new RectF[] {
		new RectF( 0f, 2.0f, 1f, 1.0f ),
		new RectF( 0f, 1f, 1f, 0f ),
		new RectF( 0f, 0f, 1f, -1.0f ),
	};
	
    /**
     * These use the same numbers as the CoordinateType values.
     */
    private static final int COORDINATE_TYPE_UNFIXED = 0;
    private static final int COORDINATE_TYPE_UNFIXED_LANDSCAPE = 1;
    private static final int COORDINATE_TYPE_UNFIXED_PORTRAIT = 2;
    private static final int COORDINATE_TYPE_FIXED_NATURAL = 3;
    private static final int COORDINATE_TYPE_FIXED_LANDSCAPE = 4;
	private static final int COORDINATE_TYPE_FIXED_PORTRAIT = 5;
	
	
	private float mZOrder = 1.0f;
	/**
	 * The default is the full window. The default coordinate type, FIXED_NATURAL, differs from the
	 * FIXED_LANDSCAPE used by OrionViewport's default config.
	 */
	private RectF mViewportRect = new RectF( 0.0f, 1.0f, 1.0f, 0.0f );
	private CoordinateType mCoordinateType = CoordinateType.FIXED_NATURAL;
	
	
    /**
     * Constructor
     */
    public OrionViewportConfig() {
    	super( OrionObjectClass.ORION_VIEWPORT_CONFIG );
    }


    /**
     * Returns the viewport rectangle.
     * @return Viewport rectangle
     */
    public RectF getViewportRect() {
    	// Returns the stored instance, not a copy. Edits to it reach native memory only on the
    	// next commitNative.
    	return mViewportRect;
    }
    
    
    /**
	 * Sets the viewport rectangle. A copy of the given rectangle is stored.
	 * 
	 * @param viewportRect Viewport rectangle
	 * @param coordinateType Coordinate type
	 */
	public void setViewportRect( RectF viewportRect, CoordinateType coordinateType ) {
		// The rectangle is copied, so later changes to the caller's rectangle, such as a shared
		// VIEWPORT_CONFIG_* entry, do not alter this config. Setters only update Java fields until
		// commitNative.
		mViewportRect = new RectF( viewportRect );
        mCoordinateType = coordinateType;
	}
	
	
	/**
	 * Sets the Z order.
	 * 
	 * @param zOrder Order in relation to other viewports
	 */
	public void setZOrder( float zOrder ) {
		mZOrder = zOrder;
	}

	
	/**
	 * Commits this configuration to native memory.
	 */
	public void commitNative() {
		final int objectID = getOrionObjectID();
        // All three values are written between lock() and unlock() as one group.
        lock();
        // Native code takes the values in the order left, bottom, right, top, not in RectF's field
        // order.
        nativeSetViewportRect( objectID, mViewportRect.left, mViewportRect.bottom, 
        									  mViewportRect.right, mViewportRect.top );
        nativeSetZOrder( objectID, mZOrder );
        nativeSetCoordinateType( objectID, mCoordinateType.value );
        unlock();
	}

    
	private native void nativeSetViewportRect( int objectID, float left, float bottom, float right, float top );
	private native void nativeSetZOrder( int objectID, float ZOrder );
    private native void nativeSetCoordinateType( int objectID, int coordinateType );
}
