package fi.solnotec.orion360;

/**
 * Orion object type. The object internal type corresponds to the object base class. 
 * @see OrionObjectBase, OrionObjectClass
 */
public class OrionObjectType 
{
	/**
	 * Each base is a single distinct bit, so two bases can be summed without overlapping. Indices
	 * added to a base must stay below 0x10000, the lowest base bit.
	 */
	public static final int OrionController 	= 0x8000000; // 134217728
	public static final int OrionControllerHost = 0x4000000; // 67108864
	public static final int OrionWatcher 		= 0x2000000; // 33554432
	public static final int OrionViewportItem 	= 0x20000000; // 536870912
	public static final int OrionViewport 		= 0x40000; 
	public static final int OrionFragment 		= 0x20000;
	public static final int OrionContext 		= 0x10000;
	public static final int OrionSource			= 0x10000000;
	public static final int OrionSpriteFX 		= 0x80000;
}
