package fi.solnotec.orion360;

import android.graphics.RectF;
import android.util.Log;

import fi.solnotec.math.QuatF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of OrionContent parts. URI queries are answered across all parts, and every bind or
 * release is mirrored on the native group object.
 */
public class OrionContentGroup extends OrionContentBase  {

    /** Tag for logging */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();


    /** List holding the content fragments of this content group */
    private List<OrionContent> mContents = new ArrayList<OrionContent>();

    /** Rectangle (degrees) holding the maximum limits of the contents */
    private RectF mContentLimitsDeg = new RectF();


    /** Defines the default content rotation */
    private QuatF mDefaultContentRotation = new QuatF();



    // package restricted constructor (no public access); 134217759 is the content group type ID
    OrionContentGroup() {
        super(134217759);
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////


    public OrionContent getContent(int index) {
        // An out-of-range index returns null instead of throwing.
        return (index >= 0 && index < mContents.size()) ? mContents.get(index) : null;
    }


    public List<OrionContent> getContentList() {
        // This is a read-only view that also shows later binds and releases. Changes must go
        // through bindContent and releaseContent so the native side stays in step.
        return Collections.unmodifiableList(mContents);
    }

    public RectF getContentLimits() {
        // Returns a copy, so callers cannot alter the stored limits.
        return new RectF(mContentLimitsDeg);
    }




    /**
     * Retrieves a list with the source URIs used by the contents. If no
     * content has a source, then the list will be empty.
     * @return  List with the contents' source URIs.
     */
    @Override
    public List<String> getSourceURIs() {
        List<String> result = new ArrayList<String>();

        // Parts with an empty URI are skipped, so the result holds only real sources.
        for (OrionContent part : mContents)
            if (part.getSourceURI().length() > 0)
                result.add(part.getSourceURI());

        return result;
    }

    /**
     * Checks whether the content has at least one content with the specified URI.
     * @param   uri     Source URI that is being checked
     * @return  True, if the content has a source URI. False, if all of the
     *              source contents have a different source URI, or none.
     */
    @Override
    public boolean hasSourceURI(String uri) {
        // True as soon as any part matches. An empty group never matches any URI.
        for (OrionContent frag : mContents)
            if (frag.hasSourceURI(uri))
                return true;

        return false;
    }





    /**
     * Null is ignored. A part already bound is logged and left alone, so the list and the native
     * binding never hold it twice.
     */
    public void bindContent(OrionContent content) {
        if (content != null) {
            if (!mContents.contains(content)) {
                mContents.add(content);
                nativeBindContent(getOrionObjectID(), content.getOrionObjectID());
            } else {
                Log.w(TAG, "OrionContentGroup " + getOrionObjectID() + ": Cannot bind content " + content.getOrionObjectID() + ". Content already bound.");
            }
        }
    }


    /**
     * Only a bound part is released, both from the list and natively. Anything else is logged.
     */
    public void releaseContent(OrionContent content) {
        if (content != null) {
            if (mContents.contains(content)) {
                mContents.remove(content);
                nativeReleaseContent(getOrionObjectID(), content.getOrionObjectID());
            } else {
                Log.w(TAG, "OrionContentGroup " + getOrionObjectID() + ": Cannot release content " + content.getOrionObjectID() + ". Content was not bound.");
            }
        }
    }


    /**
     * The native releases must run before clear(), because clearing first would leave nothing to
     * iterate.
     */
    public void clearContents() {
        for (OrionContent content : mContents)
            nativeReleaseContent(getOrionObjectID(), content.getOrionObjectID());

        mContents.clear();
    }


    public QuatF getDefaultContentRotation() {
        // Returns a new QuatF each time, or null when the rotation is disabled.
        return mDefaultContentRotation != null ? new QuatF(mDefaultContentRotation) : null;
    }


    /**
     * Sets the default rotation used by the contents within the group.
     * @param rotation  New default rotation for the content group. If null the rotation for the
     *                  contents is disabled.
     */
    public synchronized void setDefaultContentRotation(QuatF rotation) {
        // Stores a new QuatF built from the argument rather than the caller's object. Null marks
        // the rotation as disabled, here and on the native group.
        if (rotation != null) {
            mDefaultContentRotation = new QuatF(rotation);
            nativeSetDefaultContentRotation(getOrionObjectID(), rotation.w, rotation.x, rotation.y, rotation.z);
        } else
            mDefaultContentRotation = null;
        nativeSetDefaultContentRotationEnabled(getOrionObjectID(), rotation != null);
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Native Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private native void nativeSetContentLimitsDeg(int objectID, float left, float bottom, float right, float top);

    private native void nativeSetDefaultContentRotation(int objectID, float w, float x, float y, float z);

    private native void nativeSetDefaultContentRotationEnabled(int objectID, boolean enabled);

    private native void nativeBindContent(int objectID, int contentObjectID);
    private native void nativeReleaseContent(int objectID, int contentObjectID);

}
