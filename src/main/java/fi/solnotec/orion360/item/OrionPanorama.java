package fi.solnotec.orion360.item;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.orion360.OrionContent;
import fi.solnotec.orion360.OrionContentBase;
import fi.solnotec.orion360.OrionContentGroup;
import fi.solnotec.orion360.exception.LicenseVerificationException;
import fi.solnotec.orion360.exception.NotSupportedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * OrionPanorama is used to display a panoramic image on the viewport. The panoramic image can be
 * rendered in a spherical representation (e.g. on a sphere for normal 360x180 panoramas) or in
 * a planar representation.
 */
public class OrionPanorama extends OrionViewportItem {

    /* Tag for logging */
    private static final String TAG = "OrionPanorama";

    /* These values are used by the native counterpart and should not be changed. */
    private static final int PANORAMA_SPHERE = 0;
    private static final int PANORAMA_PLANAR_SOURCE = 1;
    private static final int PANORAMA_PLANAR_RECTILINEAR = 2;
    private static final int PANORAMA_PLANAR_LITTLEPLANET = 3;
    private static final int PANORAMA_PLANAR_MIRRORBALL = 4;
    private static final int PANORAMA_PLANAR_CAMERA = 5;
    private static final int PANORAMA_UNKNOWN = -1;

    private OrionContentGroup mContent = null;
    private PanoramaType mProjection = PanoramaType.SPHERE;
    /**
     * The default sphere mesh is a 64 x 64 grid. The plane mesh defaults to a single cell (1 x 1).
     */
    private int mSphereMeshColumnCount = 64;
    private int mSphereMeshRowCount = 64;
    private int mPlaneMeshColumnCount = 1;
    private int mPlaneMeshRowCount = 1;

    public OrionPanorama() {
        super(0x20000002);
        // The constructor pushes the Java-side defaults to the native object, so the getters agree
        // with the native state before any setter is called.
        nativeSetPanoramaType(getOrionObjectID(), mProjection.value);
        nativeSetSphereMeshDensity(getOrionObjectID(), mSphereMeshColumnCount, mSphereMeshRowCount);
        nativeSetPanelMeshDensity(getOrionObjectID(), mPlaneMeshColumnCount, mPlaneMeshRowCount);
    }

    /**
     * Creates a OrionPanorama content with a single OrionContent bound to it.
     *
     * @param uri   URI to a reader (for example, ./my_image.png)
     * @return  created OrionContentGroup.
     */
    public OrionContentGroup createContentGroup(String uri) {
        // The content is bound into its group before the group is bound to this panorama. Binding
        // the group replaces any group bound earlier.
        OrionContentGroup contentGroup = createUnboundContentGroup();
        OrionContent content = createUnboundContent(uri);
        contentGroup.bindContent(content);
        bindContentGroup(contentGroup);
        return contentGroup;
    }

    /**
     * Returns the bound group, or null when nothing is bound.
     */
    public OrionContentBase getContent() {
        return mContent;
    }

    /**
     * Returns the set projection type of OrionPanorama.
     */
    public PanoramaType getProjection() {
        return mProjection;
    }

    /**
     * Returns sphere mesh column count.
     */
    public int getSphereMeshColumnCount() {
        return mSphereMeshColumnCount;
    }

    /**
     * Returns sphere mesh row count.
     */
    public int getSphereMeshRowCount() {
        return mSphereMeshRowCount;
    }

    /**
     * Returns plane mesh column count.
     */
    public int getPlaneMeshColumnCount() {
        return mPlaneMeshColumnCount;
    }

    /**
     * Returns plane mesh row count.
     */
    public int getPlaneMeshRowCount() {
        return mPlaneMeshRowCount;
    }

    public void setPanoramaType(PanoramaType projection) {
        // The native call comes before the field update, so if it throws, getProjection keeps
        // reporting the previous type. A null projection throws before anything changes.
        nativeSetPanoramaType(getOrionObjectID(), projection.value);
        mProjection = projection;
    }

    /**
     * Sets the density for the mesh for sphere panorama.
     * @param colCount  mesh column count.
     * @param rowCount  mesh row count.
     */
    public void setSphereMeshDensity(int colCount, int rowCount) {
        // The counts are stored and forwarded exactly as given; there is no range check on this
        // side.
        mSphereMeshColumnCount = colCount;
        mSphereMeshRowCount = rowCount;
        nativeSetSphereMeshDensity(getOrionObjectID(), colCount, rowCount);
    }

    /**
     * Sets the density for the mesh for plane panorama.
     * @param colCount  mesh column count.
     * @param rowCount  mesh row count.
     */
    public void setPlaneMeshDensity(int colCount, int rowCount) {
        mPlaneMeshColumnCount = colCount;
        mPlaneMeshRowCount = rowCount;
        nativeSetPanelMeshDensity(getOrionObjectID(), colCount, rowCount);
    }

    /**
     * Free adjustment for the rotation of the panorama content. In case of sphere panorama, this
     * additional rotation is applied to the panorama orientation. In that case, the resulting
     * direction vector should be in the direction of the pole (z-axis) and the reference axis
     * (x-axis) should be parallel to the horizontal line of the image. In case of plane panorama,
     * the additional rotation is applied to the plane orientation.
     *
     * @param rotation  the content rotation; ignored if null.
     */
    public void setContentRotation(QuatF rotation) {
        // A null rotation leaves the previous content rotation in place rather than resetting it.
        // The rotation is not kept on the Java side.
        if (rotation != null) {
            nativeSetContentRotation(getOrionObjectID(), rotation.w, rotation.x, rotation.y, rotation.z);
        }
    }

    /**
     * Assigns a content.
     *
     * @param content   the content group to bind, or null to release the current one.
     */
    public final synchronized void bindContentGroup(OrionContentGroup content) {
        // Rebinding the group that is already bound is a no-op and makes no native call. Native id
        // 0 stands for "no group", and mContent is cleared only after the native release.
        if (content != null){
            if (mContent != content){
                mContent = content;
                nativeBindContentGroup(getOrionObjectID(), mContent.getOrionObjectID());
            }
        }else{
            if (mContent != null) {
                nativeBindContentGroup(getOrionObjectID(), 0);
                mContent = null;
            }
        }
    }

    @Override
    public synchronized Set<OrionContentBase> getRequiredContents() {
        Set<OrionContentBase> requiredContents;
        if (mContent == null) {
            requiredContents = new HashSet<OrionContentBase>();
        }
        else {
            requiredContents = new HashSet<OrionContentBase>();
            requiredContents.add(mContent);
            for (OrionContent content: mContent.getContentList()) { requiredContents.add(content); }
        }
        return requiredContents;
    }

    /**
     * Verifies whether the current application has a valid license key. If there is no valid key,
     * this method throws a LicenseVerificationException.
     *
     * @throws LicenseVerificationException Thrown if there is no valid license key.
     */
    private final void verifyLicense() throws LicenseVerificationException {
        boolean valid = isLicenseValid();
        if (!valid) {
            /* If the verification was unsuccessful, log the error and throw an exception */
            ArrayList<String> reports = getLicenseVerificationReports();
            // The report count is the number of entries returned by getLicenseVerificationReports.
            Logger.logE(TAG, "No acceptable license key found in " + reports.size() + " files");
            throw new LicenseVerificationException(
                    "No valid license for the current application could be found",
                    reports.toArray(new String[reports.size()])
            );
        }
    }

    /**
     * Turns the exception from checkSupported into a boolean. Because checkSupported has an empty
     * body here, the result is true unless a subclass overrides checkSupported.
     */
    public boolean isSupported(OrionContent content) {
        boolean supported;
        try {
            checkSupported(content);
            supported = true;
        } catch (NotSupportedException e) {
            supported = false;
        }
        return supported;
    }

    public void checkSupported(OrionContent content) throws NotSupportedException {
    }

    private native void nativeSetPanoramaType(int objectID, int type);

    private native void nativeSetSphereMeshDensity(int objectID, int colCount, int rowCount);

    private native void nativeSetPanelMeshDensity(int objectID, int colCount, int rowCount);

    private native void nativeBindContentGroup(int objectID, int contentGroupId);

    private native void nativeSetContentRotation(int objectID, float w, float x, float y, float z);

    public enum PanoramaType {

        /** Spherical monoscopic equirectangular panorama projection. */
        SPHERE(PANORAMA_SPHERE),
        /**
         * Plane projection started with an existing source image. The actual image aspect ratio
         * is taken into account to adjust the plane aspect ratio accordingly.
         */
        PLANAR_SOURCE(PANORAMA_PLANAR_SOURCE),
        /** Rectilinear projection. */
        PLANAR_RECTILINEAR(PANORAMA_PLANAR_RECTILINEAR),
        /** Little Planet projection. */
        PLANAR_LITTLEPLANET(PANORAMA_PLANAR_LITTLEPLANET),
        /** Mirror ball projection. */
        PLANAR_MIRRORBALL(PANORAMA_PLANAR_MIRRORBALL),
        /** Fish eye projection similar to camera lens perspective. */
        PLANAR_CAMERA(PANORAMA_PLANAR_CAMERA);

        /**
         * This explicit value, not ordinal(), is what goes to the native side. Reordering the
         * constants is therefore harmless, but changing the PANORAMA_ values is not.
         */
        protected int value;
        PanoramaType(int value) { this.value = value; }
    }
}
