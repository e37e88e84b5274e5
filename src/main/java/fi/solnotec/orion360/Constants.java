package fi.solnotec.orion360;

/**
 * Return and error codes used by Orion.
 */
public class Constants {

	/** ERROR CODES **/

	public static final int SUCCESS = 0;

	/** UNKNOWN(INTERNAL/FAILURE/UNSPECIFIED) ERROR **/

	/** The error is unknown. This might be a failure or just an internal error in Orion */
	public static final int ERROR_UNKNOWN = -1;

	/** The play state is uninitialized. This can be in case the play state object is not connected to either a content object or a player object*/
	public static final int ERROR_UNINIT = -2;

	/** The input node is not connected to a orion Node which hold the imageData */
	public static final int ERROR_UNINIT_INPUT = -10;

	/** The output node is not connected to a orion Node which shall hold the processed imageData */
	public static final int ERROR_UNINIT_OUTPUT = -11;

	/** There is nothing to process (e.g. input node and output node are already connected) */
	public static final int ERROR_NOTHING_TO_DO = -12;

	/** Return code indicating that some processing has been done (like loading an object) */
	public static final int FILE_PROGRESS = 20;

	/** The object is not able (yet?) to provide valid data. Check back later */
	public static final int ORION_ERROR_OBJECT_NOT_FOUND = -20;

	/**
	 * File-access failures use the block -30 to -38. Each area has its own block of ten negative
	 * codes, so a new file code belongs here and must not reuse a value from another block.
	 */
	public static final int FILE_ERROR_ACCESS_DENIED = -30;
	public static final int FILE_ERROR_READ_ONLY_FILESYSTEM = -31;
	public static final int FILE_ERROR_IS_DIRECTORY = -32;
	public static final int FILE_ERROR_TOO_MANY_FILES_OPEN = -33;
	public static final int FILE_ERROR_OUT_OF_DISK_SPACE = -34;
	public static final int FILE_ERROR_INTERRUPTED = -35;
	public static final int FILE_ERROR_NOT_FOUND = -36;
	public static final int FILE_ERROR_INVALID_DATA = -37;
	public static final int FILE_ERROR_IO = -38;

	/**
	 * Recorder failures use -40 to -42, between the file block and the heatmap block at -50.
	 * Values must stay unique across the class so that each code has only one meaning.
	 */
	public static final int RECORDER_ERROR_COULD_NOT_CREATE = -40;
	public static final int RECORDER_ERROR_ALREADY_EXISTS = -41;
	public static final int RECORDER_ERROR_NOT_FOUND = -42;

	/** The heatmap node was unable to encode the video */
	public static final int ERROR_HEATMAP_VIDEO_COULD_NOT_CREATE = -50;

	/** Some unexpected error (and assert failure) occurred when using the heatmap analyzer */
	public static final int ERROR_HEATMAP_INTERNAL = -51;

	/** The selected heatmap is incompatible (resolution and timings do not match) */
	public static final int ERROR_HEATMAP_INCOMPATIBLE = -52;

}
