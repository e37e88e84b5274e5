package fi.solnotec.orion360;

import android.graphics.RectF;

import fi.solnotec.math.QuatF;

import java.util.LinkedList;
import java.util.List;

/**
 * Content with a single source URI, a texture rect and a sphere rect in degrees. Every setter
 * forwards its value to the native object that getOrionObjectID() names.
 */
public class OrionContent extends OrionContentBase {
    /** Tag for logging */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();


    /** Constant defining the full rect of Motioninsphere */
    public static RectF SPHERE_FULL = new RectF(-180.0f, 90.0f, 180.0f, -90.0f);

    /** Constant defining an invalid rect of Motioninsphere */
    public static RectF SPHERE_NONE = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

    /** Constant defining the full rect of the texture */
    public static RectF TEXTURE_FULL = new RectF(0.0f, 1.0f, 1.0f, 0.0f);

    /** Constant defining an invalid rect of the texture */
    public static RectF TEXTURE_NONE = new RectF(0.0f, 0.0f, 0.0f, 0.0f);


    /** String holding the filename of the source file */
    public String mSourceURI = "";


	// Orion object type ID of a content is 134217758
	protected OrionContent() {
		// The setters below need the object ID, so they can only run after super() has assigned
		// it.
		super(134217758);

		setTextureFull();
		setSphereFull();
		// mSourceURI already starts as "", so this call makes no native call.
		setSourceURI("");
	}

	protected OrionContent(String sourceURI) {
		super(134217758);

        setTextureFull();
        setSphereFull();
        setSourceURI(sourceURI);
	}

	/**
	 * A null rect falls back to TEXTURE_NONE or SPHERE_NONE inside the setters.
	 */
	protected OrionContent(String sourceURI, RectF textureRect, RectF sphereRectDeg) {
		super(134217758);

        setTextureRect(textureRect);
        setSphereRect(sphereRectDeg);
        setSourceURI(sourceURI);
	}




    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////


    public String getSourceURI() {
        return mSourceURI;
    }


	/**
     * Retrieves a list with the source URI, or an empty list, if this
     * content has no source.
     * @return  List with source URI, or empty list.
     */
    @Override
    public List<String> getSourceURIs() {
        List<String> sources = new LinkedList<String>();

        // An empty URI means the content has no source, so the list stays empty rather than
        // holding "".
        if (mSourceURI.length() > 0)
            sources.add(mSourceURI);

        return sources;
    }

    /**
     * Null is stored as "". The native side is updated only when the value actually changes.
     */
    public void setSourceURI(String srcURI) {
        if (srcURI == null)
            srcURI = "";

        if (!mSourceURI.equals(srcURI)) {
            mSourceURI = srcURI;
            nativeSetSourceURI(getOrionObjectID(), mSourceURI);
        }
    }

    /**
     * Checks whether the content has the specified URI.
     * @param   uri     Source URI that is being checked
     * @return  True, if the content has the source URI. False, otherwise.
     */
    @Override
    public boolean hasSourceURI(String uri) {
        // A null argument matches a content that has no source.
        if (uri == null)
            uri = "";

        return mSourceURI.equals(uri);
    }



	public void setTextureFull() {
        setTextureRect(TEXTURE_FULL);
	}

    public void setTextureRect(RectF textureRect) {
        if (textureRect == null)
            textureRect = TEXTURE_NONE;

        // The native call takes left, bottom, right, top. TEXTURE_FULL (top 1, bottom 0) arrives
        // as 0, 0, 1, 1, and SPHERE_FULL arrives as -180, -90, 180, 90.
        nativeSetTextureRect(getOrionObjectID(), textureRect.left, textureRect.bottom, textureRect.right, textureRect.top);
    }


    public void setSphereFull() {
        setSphereRect(SPHERE_FULL);
	}

    public void setSphereRect(RectF sphereRectDeg) {
        if (sphereRectDeg == null)
            sphereRectDeg = SPHERE_NONE;

        nativeSetSphereRectDeg(getOrionObjectID(), sphereRectDeg.left, sphereRectDeg.bottom, sphereRectDeg.right, sphereRectDeg.top);
    }


    /**
     *  Sets the default rotation of the content.
     *  The default rotation is applied when the motion-in-sphere is reset. Only change this
     *  under certain rare conditions.
     * @param rotation  Default quaternion rotation of the content
     */
    public void setDefaultContentRotation(QuatF rotation) {
        // Null disables the default rotation instead of passing any quaternion values.
        if (rotation != null)
            nativeSetDefaultContentRotation(getOrionObjectID(), rotation.w, rotation.x, rotation.y, rotation.z);
        else
            nativeSetDefaultContentRotationEnabled(getOrionObjectID(), false);
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Native Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private native void nativeSetSourceURI(int objectID, String sourceURI);

	private native void nativeSetTextureRect(int objectID, float left, float bottom, float right, float top);

	private native void nativeSetSphereRectDeg(int objectID, float left, float bottom, float right, float top);

    private native void nativeSetDefaultContentRotation(int objectID, float w, float x, float y, float z);


    /**
     * Enables or disables the default content rotation
     * @param objectID  Orion object ID of the content node
     * @param enabled   True to enable the default content rotation; False to disable it.
     */
    private native void nativeSetDefaultContentRotationEnabled(int objectID, boolean enabled);

}
