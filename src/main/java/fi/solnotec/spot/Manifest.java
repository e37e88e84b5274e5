package fi.solnotec.spot;

/** Application Manifest.
 */
public final class Manifest
{
    /** Application permissions.
     */
    public static final class permission
    {
        /**
         * The name of the push notification permission.
         */
        public static final String C2D_MESSAGE = "fi.solnotec.spot.permission.C2D_MESSAGE";
    }
}
