/*
 * Integer class IDs for the native side, each made by adding a small offset to a base from
 * OrionObjectType. The bases are distinct single bits above the offsets, so an ID's base can be
 * read back from its bits. For example, ORION_VIDEO_SOURCE is 0x10000000 + 0x1 = 0x10000001.
 * Offsets must stay unique within one base.
 */
package fi.solnotec.orion360;

/**
 * Orion object class. This value identifies the internal class of the Orion object directly on JNI side.
 * These values represent the Class ID of corresponding Orion objects.
 * 
 * @see OrionObjectType
 * @see OrionObjectBase
 */
public class OrionObjectClass
{
	public static final int ORION_VIDEO_SOURCE 			= OrionObjectType.OrionSource + 0x1;
	public static final int ORION_IMAGE_SOURCE 			= OrionObjectType.OrionSource + 0x2;

	public static final int PIE_TEXTURE_FILTER 			= OrionObjectType.OrionSpriteFX	+ 0x1;
	public static final int FISHEYE_DISTORTION_REMOVER_FX 	= OrionObjectType.OrionSpriteFX	+ 0x2;

	public static final int ORION_CONTEXT 						= OrionObjectType.OrionContext						+ 0x1;
	/**
	 * Two bases are combined here: 0x4000000 + 0x20000 + 0x1 = 0x4020001, so the ID carries both
	 * the controller-host bit and the fragment bit; ORION_VIEWPORT likewise yields 0x4040001.
	 */
	public static final int ORION_FRAGMENT						= OrionObjectType.OrionControllerHost + OrionObjectType.OrionFragment	+ 0x1;
	public static final int ORION_VIEWPORT 						= OrionObjectType.OrionControllerHost + OrionObjectType.OrionViewport 	+ 0x1;
	/**
	 * These two IDs use a literal 0x10 base rather than an OrionObjectType constant, giving 0x14
	 * and 0x15.
	 */
	public static final int ORION_VIEWPORT_CONFIG 				= 0x10+ 0x4;
	public static final int ORION_PRESENTATION_CONFIG 			= 0x10+ 0x5;
	public static final int ORION_CAMERA 						= OrionObjectType.OrionViewportItem + 0x1;
	public static final int ORION_PANORAMA 						= OrionObjectType.OrionViewportItem + 0x2;
	public static final int ORION_SPRITE 						= OrionObjectType.OrionViewportItem + 0x3;
	public static final int ORION_HEATMAP 						= OrionObjectType.OrionViewportItem + 0x5;
	/**
	 * Offsets are not in declaration order here: text takes 0x4 and heatmap 0x5, so a new item
	 * needs an offset that is not yet used, not simply the next line's plus one.
	 */
	public static final int ORION_TEXT 							= OrionObjectType.OrionViewportItem + 0x4;

	/**
	 * Content offsets start at 0x1E, leaving 0x1 to 0xB below them for the rotater, touch and
	 * animator controllers.
	 */
	public static final int ORION_CONTENT 						= OrionObjectType.OrionController 	+ 0x1E;
	public static final int ORION_CONTENT_GROUP					= OrionObjectType.OrionController 	+ 0x1F;
	public static final int ORION_WATCHER_DIRECTION 			= OrionObjectType.OrionWatcher 		+ 0x1;
	public static final int ORION_ROTATER_SENSORFUSION 			= OrionObjectType.OrionController 	+ 0x1;
	public static final int ORION_ROTATER_ALIGNER 				= OrionObjectType.OrionController 	+ 0x2;
	public static final int ORION_ROTATER_LIMITER 				= OrionObjectType.OrionController 	+ 0x3;
	public static final int ORION_ROTATER_TRACE_PLAYER			= OrionObjectType.OrionController 	+ 0x4;
	public static final int ORION_ROTATER_TOUCH 				= OrionObjectType.OrionController 	+ 0x5;
	public static final int ORION_TOUCH_SCROLLER 				= OrionObjectType.OrionController 	+ 0x6;
	public static final int ORION_TOUCH_CLICK_LISTENER 			= OrionObjectType.OrionController 	+ 0x7;
	public static final int ORION_TOUCH_PINCHER 				= OrionObjectType.OrionController 	+ 0x8;
	public static final int ORION_VIEWPORT_ITEM_CONTROLLER 		= OrionObjectType.OrionController 	+ 0x9;
	public static final int ORION_SPHERE_WAYPOINT_CONTROLLER 	= OrionObjectType.OrionController 	+ 0xA;
	public static final int CONTROLLER_FRAME_ANIMATOR 	   		= OrionObjectType.OrionController 	+ 0xB;
}
