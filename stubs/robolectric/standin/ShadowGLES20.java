package standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GL driver under Robolectric (registered in robolectric.properties):
 * answers the one limit that OrionContext queries, GL_MAX_TEXTURE_SIZE, with a usual value.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = 4096;
        }
    }
}
