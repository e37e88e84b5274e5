package fi.solnotec.orion360;

import fi.solnotec.math.QuatF;

/**
 * 
 * Orion viewport presentation configuration class.
 * This class holds image settings (image effect, VR mode and barrel distortion) for the viewport content.
 * 
 */
public class OrionPresentationConfig extends OrionObjectBase {

	private static final String TAG = "OrionPresentationConfig";

	
	/**
	 * Image effects applicable for Orion content.
     *
	 */
	public enum ImageFX
	{	
		/**
		 * The code, not the ordinal, is passed to native code. The description is display text
		 * only.
		 */
		NONE ( 0, "None" ),
		ENHANCED_COLORS ( 1, "Enhanced colors" ),
		BLACK_AND_WHITE ( 2, "Black & white" ),
		SEPIA ( 3, "Sepia" ),
		GOLD ( 4, "Gold" ),
		COLD ( 5, "Cold" ),
		TV_SCREEN ( 6, "TV-screen" ),
		HORROR_MOVIE ( 7, "Horror movie" ),
		SCANNER ( 8, "Scanner" ),
		RED_ONLY ( 9, "Red only" ),
		YELLOW_ONLY ( 10, "Yellow only" ),
		BLUE_ONLY ( 11, "Blue only" ),
		SWAP_RED_BLUE ( 12, "Red-blue swap" );
		
		
		protected int code;
		protected String description;
		
		private ImageFX( int _code, String _description ) {
			code = _code;
			description = _description;
		}
		
		public String getDescription() {
			return description;
		}
	}

	/**
	 * VR video negative or positive (parallax) mode.
	 *
	 */
	public enum VRMode {
		/**
		 * Native code receives these codes, so POSITIVE is sent as -1 and NEGATIVE as 1 whatever
		 * the declaration order.
		 */
		POSITIVE ( -1 ),
		DISABLED ( 0),
		NEGATIVE ( 1 );
		
		protected int code;
		
		private VRMode( int _code ) {
			code = _code;
		}
	}
	
	/**
	 * These use the same numbers as the ImageFX codes. If a code changes in one place, change it
	 * in both.
	 */
	private static final int IMAGE_FX_NONE = 0;
	private static final int IMAGE_FX_ENHANCED_COLORS = 1;
	private static final int IMAGE_FX_BLACK_AND_WHITE = 2;
	private static final int IMAGE_FX_SEPIA = 3;
	private static final int IMAGE_FX_GOLD = 4;
	private static final int IMAGE_FX_COLD = 5;
	private static final int IMAGE_FX_TV_SCREEN = 6;
	private static final int IMAGE_FX_HORROR_MOVIE = 7;
	private static final int IMAGE_FX_SCANNER = 8;
	private static final int IMAGE_FX_RED_ONLY = 9;
	private static final int IMAGE_FX_YELLOW_ONLY = 10;
	private static final int IMAGE_FX_BLUE_ONLY = 11;
	private static final int IMAGE_FX_SWAP_RED_BLUE = 12;
	
	/**
	 * Constructor
	 */
	public OrionPresentationConfig() {
		// Created with class ID ORION_PRESENTATION_CONFIG (0x15) so the native object has the
		// matching class.
		super( OrionObjectClass.ORION_PRESENTATION_CONFIG );
	}
	
	
	/**
	 * Set VR mode. A null mode disables VR mode.
	 * @param vrMode VR mode
	 */
	public final void setVRMode( VRMode vrMode )  {
		// Null is not rejected; it is mapped to DISABLED, which sends code 0.
		if ( vrMode == null )
			vrMode = VRMode.DISABLED;

		nativeSetVRMode( getOrionObjectID(), vrMode.code );
	}
	private native void nativeSetVRMode( int objectID, int vrModeCode );

	/**
	 * Enable barrel distortion.
	 * @param enabled True to enable barrel distortion
	 */
	public final void setBarrelDistortionEnabled( boolean enabled )  {
		nativeSetBarrelDistortionEnabled( getOrionObjectID(), enabled );
	}
	private native void nativeSetBarrelDistortionEnabled( int objectID, boolean enabled );

	
	/**
	 * Set barrel lens center offset.
	 * @param offsetPixelsX Horizontal offset
	 * @param offsetPixelsY Vertical offset
	 */
	public final void setBarrelLensCenterOffset( float offsetPixelsX, float offsetPixelsY ) {
		nativeSetBarrelLensCenterOffset( getOrionObjectID(), offsetPixelsX, offsetPixelsY );
	}
	private native void nativeSetBarrelLensCenterOffset( int objectID, float offsetPixelsX, float offsetPixelsY );
	
	
	/**
	 * Set barrel distortion coefficients K0...K3
	 * @param k0
	 * @param k1
	 * @param k2
	 * @param k3
	 */
	public final void setBarrelDistortionCoeffs( float k0, float k1, float k2, float k3 ) {
		// The coefficients are passed through unchanged. The default presentation config in
		// OrionViewport uses 1, 0, 0, 0.
		nativeSetBarrelDistortionCoeffs( getOrionObjectID(), k0, k1, k2, k3 );
	}
	private native void nativeSetBarrelDistortionCoeffs( int objectID, float k0, float k1, float k2, float k3 );
	
	/**
	 * Set scale to fill barrel distorted texture.
	 * @param barrelFillScale Fill scale
	 */
	public final void setBarrelFillScale( float barrelFillScale ) {
		nativeSetBarrelFillScale( getOrionObjectID(), barrelFillScale );
	}
	private native void nativeSetBarrelFillScale( int objectID, float barrelFillScale );
	
	
	/**
	 * Set an image effect. 
	 * @param _imageFX Image effect
	 */
	public void setImageFX( ImageFX _imageFX )  {
		// The effect must not be null: reading code from null throws NullPointerException, and
		// unlike setVRMode there is no null default.
		nativeSetViewportImageFx( getOrionObjectID(), _imageFX.code );
	}
	private native void nativeSetViewportImageFx( int objectID, int imageFxCode );

	
	/**
	 * Sets a default view (or content) rotation offset for panorama items.
	 * @param _contentRotationOffsetQuat Rotation offset as a quaternion
	 */
	public void setDefaultViewRotationOffset( QuatF _contentRotationOffsetQuat ) {
		// The quaternion is sent scalar part first (w, x, y, z) and must not be null.
		nativeSetDefaultContentRotationOffset( getOrionObjectID(), _contentRotationOffsetQuat.w, 
		    								   _contentRotationOffsetQuat.x, _contentRotationOffsetQuat.y, 
		    								   _contentRotationOffsetQuat.z );
	}
	private native void nativeSetDefaultContentRotationOffset( int objectID, float w, float x, float y, float z );
}
