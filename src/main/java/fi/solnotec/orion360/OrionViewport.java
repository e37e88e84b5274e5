package fi.solnotec.orion360;

import android.graphics.RectF;

import fi.solnotec.math.Vec2F;
import fi.solnotec.orion360.controllable.Scrollable;
import fi.solnotec.orion360.controller.OrionControllerHost;
import fi.solnotec.orion360.exception.NotSupportedException;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.item.OrionPanorama;
import fi.solnotec.orion360.item.OrionViewportItem;
import fi.solnotec.orion360.source.OrionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orion Viewport is a container for Orion item objects.
 * 
 * <p>A viewport has two configurations: one for viewport dimensions and one for 
 * presentation settings. It holds a list of OrionViewportItem objects, an optional active camera and
 * a set of bound controllers.
 * 
 * @see OrionViewportConfig, OrionPresentationConfig, OrionViewportItem, OrionCamera
 *
 */
public class OrionViewport extends OrionObjectBase implements Scrollable  {

	private static final String TAG = "OrionViewport";
	
	protected OrionViewportConfig mViewportConfig = null;
	protected OrionPresentationConfig mPresentationConfig = null;
	
	/**
	 * All access to this list synchronizes on the list itself. Any new code that touches it must
	 * hold the same lock.
	 */
	protected List<OrionViewportItem> mViewportItems = new ArrayList<OrionViewportItem>();

	protected OrionCamera mCamera = null;
	
	protected OrionControllerHost mOrionControllers = null;
	
	
	/**
	 * Constructor with default viewport and presentation configurations.
	 */
	public OrionViewport() {
		// The super call must come first, because binding configs and creating the controller host
		// both use this object's ID.
		super( OrionObjectClass.ORION_VIEWPORT );
        setViewportConfig( createDefaultViewportConfig());
        bindPresentationConfig( createDefaultPresentationConfig());

		mOrionControllers = new OrionControllerHost( getOrionObjectID() );
	}

	
    public OrionViewport(RectF inWindowRectNorm, OrionViewportConfig.CoordinateType coordinateType) {
        super(OrionObjectClass.ORION_VIEWPORT);

		// Both defaults are built here; the rectangle is then replaced, while the default Z order
		// of 1 is kept.
		OrionViewportConfig viewportConfig = createDefaultViewportConfig();
        OrionPresentationConfig presentationConfig = createDefaultPresentationConfig();

        bindPresentationConfig( presentationConfig );

		viewportConfig.setViewportRect( inWindowRectNorm, coordinateType );
		setViewportConfig( viewportConfig );
		mOrionControllers = new OrionControllerHost( getOrionObjectID() );        
        
    }
	
	/**
	 * Constructor. 
	 * Defines the viewport configuration with a specific rectangle in window space coordinates.
	 * 
	 * @param inWindowRectNorm Viewport rectangle in window coordinates.
	 * @param coordinateType Coordinate origin assignment with respect to rotatable device.
	 * @param presentationConfig Presentation configuration to bind.
	 * 
	 * @see OrionViewportConfig#setViewportRect(RectF, OrionViewportConfig.CoordinateType)
	 */
	public OrionViewport(RectF inWindowRectNorm, OrionViewportConfig.CoordinateType coordinateType, 
						 OrionPresentationConfig presentationConfig ) {
		
        super( OrionObjectClass.ORION_VIEWPORT );

		OrionViewportConfig viewportConfig = createDefaultViewportConfig();

        // A null presentation config is ignored, which leaves mPresentationConfig null for this
        // viewport.
        bindPresentationConfig( presentationConfig );

		viewportConfig.setViewportRect( inWindowRectNorm, coordinateType );
		setViewportConfig( viewportConfig );
		mOrionControllers = new OrionControllerHost( getOrionObjectID() );
	}

	/**
	 * Pauses the viewport
	 */
	public void onPause()
	{
		
	}
	
	/**
	 * Resumes the viewport
	 */
	public void onResume()
	{
		
	}
	
	
	/**
	 * Retrieves the Viewport Configuration
	 * @return the mViewportConfig
	 */
	public OrionViewportConfig getViewportConfig() {
		return mViewportConfig;
	}
	
	
	/**
	 * Sets the viewport configuration and commits it to native memory.
	 * @param _viewportConfig
	 */
	public final void setViewportConfig( OrionViewportConfig _viewportConfig ) {
		
		// A null config is ignored and the current one stays bound.
		if ( _viewportConfig != null )
		{
			// The commit runs even when the same instance is passed again. Re-setting the same
			// config is how edited fields are pushed to native memory.
			_viewportConfig.commitNative();
			if ( mViewportConfig == _viewportConfig  )
			{
				return;
	
			} else {
				
				// The previous config is released on the native side before the new one is bound.
				if ( mViewportConfig != null ) 
					nativeReleaseViewportConfig( getOrionObjectID() );
				
				mViewportConfig = _viewportConfig;
				nativeBindViewportConfig( getOrionObjectID(), mViewportConfig.getOrionObjectID());
			}
		}
	}
	private native void nativeBindViewportConfig( int objectID, int viewportConfigID );
	private native void nativeReleaseViewportConfig( int objectID );

	
	
	/**
	 * Retrieves the Presentation Configuration
	 * @return The presentation configuration
	 */
	public OrionPresentationConfig getPresentationConfig() {
		return mPresentationConfig;
	}
	
	/**
	 * Binds specified controller to this viewport.
	 * 
	 * @param controller Controller to be bound to this viewport instance.
	 */
	public void bindController( OrionObject controller ) {
		mOrionControllers.bindController( controller );
	}
	
	/**
	 * Releases specified controller that is bound to this viewport.
	 * 
	 * @param controller Controller to be released from this viewport instance.
	 */
	public void releaseController( OrionObject controller ) {
		mOrionControllers.releaseController( controller );
	}

	/**
	 * Sets the viewport presentation configuration
	 * @param _presentationConfig the presentation configuration to set
	 */
	public final void bindPresentationConfig( OrionPresentationConfig _presentationConfig ) {
		if ( _presentationConfig != null )
		{
			// Passing the already bound instance does nothing. Unlike setViewportConfig, there is
			// no commit step here.
			if (( mPresentationConfig != _presentationConfig ) || ( mPresentationConfig == null) )
			{
				if ( mPresentationConfig != null )
					nativeReleasePresentationConfig( getOrionObjectID() );
					
				mPresentationConfig = _presentationConfig;
				
				nativeBindPresentationConfig( getOrionObjectID(), mPresentationConfig.getOrionObjectID());
			}
		} 
	}
	private native void nativeBindPresentationConfig( int objectID, int presentationConfigID );
	private native void nativeReleasePresentationConfig( int objectID );
	
	
	/**
	 * Returns all available viewport items within the viewport.
	 * @return Viewport items.
	 */
	public final List<OrionViewportItem> getViewportItems() {
		synchronized (mViewportItems) 
		{
			// This returns a read-only view of the live list, not a copy. Later binds and removals
			// show through it, so callers should iterate it while synchronized on the list.
			return Collections.unmodifiableList( mViewportItems );
		}
	}
	
	/**
	 * Adds specified viewport item to be bound within this viewport wrapper.<br/>
	 * If specified item is NULL, then nothing is done.
	 * 
	 * @param object Viewport item instance.
	 */
	public final void bindViewportItem( OrionViewportItem object ) {
		
		if ( object != null )
		{
			synchronized (mViewportItems) {
				// Duplicates are not checked: the same item can be added and bound natively twice,
				// and each removal takes out only one occurrence.
				mViewportItems.add( object );
				nativeBindViewportItem( getOrionObjectID(), object.getOrionObjectID());			
			}
		}
	}
	private native void nativeBindViewportItem( int objectID, int itemID );
	
	
	/**
	 * Removes a viewport item from this viewport if found. Nothing is done in case item is not found.
	 * 
	 * @param object Viewport item to be removed.
	 */
	public final void removeViewportItem( OrionViewportItem object ) {
		synchronized (mViewportItems) {
			// Only items present in the list are released natively, so removing null or an unknown
			// item makes no native call.
			if ( ( object != null ) && ( mViewportItems.contains( object )))
			{
				mViewportItems.remove( object );
				nativeReleaseViewportItem( getOrionObjectID(), object.getOrionObjectID());
			}
		}
	}
	private native void nativeReleaseViewportItem( int objectID, int itemID );
	

	/**
	 * Remove all viewport items from this viewport.
	 */
	public final void clearViewportItems() {
		synchronized (mViewportItems) 
		{
			// Every item is released natively before the Java list is cleared, all under one lock.
			for ( OrionViewportItem object : mViewportItems )
				nativeReleaseViewportItem( getOrionObjectID(), object.getOrionObjectID());

			mViewportItems.clear();
		}
	}
	
	
	/**
	 * Returns panorama contents that have the URI of the specified source.
	 * 
	 * @param orionSource Source whose URI is looked for
	 * @return Matching panorama contents
	 */
	public Set<OrionContentBase> getContentsWithSource( OrionSource orionSource ) {
		// orionSource must not be null. Matching is by URI, not by source identity, and the set
		// holds a content shared by several panoramas only once.
		final String sourceURI = orionSource.getSourceURI();
		Set<OrionContentBase> contents = new HashSet<OrionContentBase>();
		
		synchronized (mViewportItems) 
		{
			for ( OrionViewportItem item : mViewportItems ) 
			{
				if ( item instanceof OrionPanorama ) {
					OrionPanorama panorama = (OrionPanorama)item; 
					OrionContentBase panoContent = panorama.getContent(); 
					
					if (( panoContent != null ) && ( panoContent.hasSourceURI( sourceURI )))
						contents.add( panoContent );
				}
			}
		}
		
		return contents;
	}
	
	
	/**
	 * Returns the currently active camera for this viewport.
	 * @return Active camera instance.
	 */
	public OrionCamera getCamera() { 
		return mCamera; 
	}
	
	/**
	 * Binds arbitrary camera as an active camera of this viewport.
	 * <p>If one specifies null value as the camera then current camera is released from viewport.
	 * 
	 * @param camera Camera instance or null if no camera.
	 */
	public void bindCamera( OrionCamera camera ) {
		
		// The current camera is always released first, so binding the same camera again releases
		// it and then rebinds it. Passing null leaves the viewport with no camera.
		if ( mCamera != null ) {
			nativeReleaseCurrentCamera( getOrionObjectID());
		}
		
		mCamera = camera;

		if ( mCamera != null ) {
			nativeBindCurrentCamera( getOrionObjectID(), mCamera.getOrionObjectID());
		}
	}
	private native void nativeBindCurrentCamera( int objectID, int cameraID );
	private native void nativeReleaseCurrentCamera( int objectID );
	
	
	/**
	 * Creates default configuration for the viewport assuming full surface area is reserved for viewport.
	 */
	public OrionViewportConfig createDefaultViewportConfig() {
		 OrionViewportConfig newViewportConfig = new OrionViewportConfig();
         // The full-surface rectangle is (left 0, top 1, right 1, bottom 0), with fixed landscape
         // coordinates and Z order 1.
         newViewportConfig.setViewportRect( OrionViewportConfig.VIEWPORT_CONFIG_FULL[ 0 ], 
                                            OrionViewportConfig.CoordinateType.FIXED_LANDSCAPE );
         newViewportConfig.setZOrder(1);
		
		return newViewportConfig;
	}
	
	public OrionPresentationConfig createDefaultPresentationConfig() {
		OrionPresentationConfig presentationConfig = new OrionPresentationConfig();
		presentationConfig.setImageFX( OrionPresentationConfig.ImageFX.NONE );
		presentationConfig.setBarrelLensCenterOffset( 0, 0 );
		// Barrel distortion is not switched on here; only its parameters are set: no offset, k0 =
		// 1 with higher terms 0, and fill scale 1.
		presentationConfig.setBarrelDistortionCoeffs( 1.0f, 0, 0, 0 ); 
		presentationConfig.setBarrelFillScale( 1.0f );
		
		return presentationConfig;
	}
	
	
	/**
	 * Collects required contents from all viewport items.
	 * @return Required content objects (Note: can be an empty set)
	 */
	public Set<OrionContentBase> getRequiredContents() {
		
		// A set, so a content required by several items appears once. It is empty when there are
		// no items.
		Set<OrionContentBase> requiredSources = new HashSet<OrionContentBase>();
		
		synchronized (mViewportItems) 
		{
			for ( OrionViewportItem viewportItem : mViewportItems ) {
				requiredSources.addAll( viewportItem.getRequiredContents() );
			}
		}
		
		return requiredSources;
	}
	
	
	/**
	 * Checks whether given viewport config is supported for the viewport.
	 * 
	 * @param viewportConfig
	 * @return True if configuration is found to be supported.
	 */
	public final boolean isSupported( OrionViewportConfig viewportConfig ) {
		try {
			// The check methods below are empty, so every isSupported variant currently returns
			// true.
			checkSupported( viewportConfig );
		} catch ( NotSupportedException nse ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks whether given presentation config is supported for the viewport.
	 * 
	 * @param presentationConfig
	 * @return True if configuration is found to be supported.
	 */
	public final boolean isSupported( OrionPresentationConfig presentationConfig ) {
		try {
			checkSupported( presentationConfig );
		} catch ( NotSupportedException nse ) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Checks whether specified image FX is supported for the presentation configuration.
	 * 
	 * @param imageFX
	 * @param presentationConfig
	 * @return True if FX is found to be supported
	 */
	public final boolean isSupportedImageFX( OrionPresentationConfig.ImageFX imageFX, OrionPresentationConfig presentationConfig ) {
		try {
			checkSupportedImageFX( imageFX, presentationConfig );
		} catch ( NotSupportedException nse ) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Checks whether or not specified viewport item can be added into collection of the viewport.
	 * Only panorama items are checked.
	 * 
	 * @param item
	 * @throws NotSupportedException
	 */
	public final void checkSupported( OrionViewportItem item ) throws NotSupportedException {
		
		// instanceof is false for null and for non-panorama items, so both pass without any check.
		if ( item instanceof OrionPanorama ) {
			checkSupportedPanoramaItem( (OrionPanorama)item );
		}
	}
	
	public final void checkSupportedPanoramaItem( OrionPanorama item ) throws NotSupportedException {
		// No checks are currently made.
	}
	
	

	/**
	 * Check the support of the viewport configuration.
	 * Throws NotSupportedException if not supported.
	 * @param viewportConfig
	 * @throws NotSupportedException
	 */
	public final void checkSupported( OrionViewportConfig viewportConfig ) throws NotSupportedException {
		// No checks are currently made.
	}

	
	/**
	 * Check the support of the presentation configuration.
	 * Throws NotSupportedException if not supported.
	 * @param presetationConfig
	 * @throws NotSupportedException
	 */
	public final void checkSupported( OrionPresentationConfig presetationConfig ) throws NotSupportedException {
		// No checks are currently made.
	}
	
	
	/**
	 * Check the support of specified image effect for presentation config.
	 * Throws NotSupportedException if not supported.
	 * @param imageFX
	 * @param presentationConfig
	 * @throws NotSupportedException
	 */
	public final void checkSupportedImageFX( OrionPresentationConfig.ImageFX imageFX, OrionPresentationConfig presentationConfig ) throws NotSupportedException {
		// No checks are currently made.
	}




	@Override
	public void Java_onTranslationChanged(float posX, float posY) {
		// These native callbacks wrap the raw coordinates in a Vec2F. The handlers below are
		// empty, so a subclass must override them to react.
		onTranslationChanged(new Vec2F(posX, posY));
	}

	@Override
	public void Java_onTranslationLimitReached(float posX, float posY) {
		onTranslationLimitReached(new Vec2F(posX, posY));
	}

	@Override
	public void Java_onTranslationStepReached(float posX, float posY) {
		onTranslationStepReached(new Vec2F(posX, posY));
	}
	
	
    @Override
    public void onTranslationChanged(Vec2F posPixels) {}
    @Override
    public void onTranslationLimitReached(Vec2F posPixels) {}
    @Override
    public void onTranslationStepReached(Vec2F posPixels) {}
}
