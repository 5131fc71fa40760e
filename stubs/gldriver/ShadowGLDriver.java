/*
 * Stand-in for the device's GL driver (there is no GPU here): a Robolectric shadow of GLES20.
 * Robolectric's own ShadowGLES20 hands out shader and program ids and reports compile and link
 * success but leaves GL_VALIDATE_STATUS at 0; this one also reports a validated program.
 * Named in src/test/resources/robolectric.properties.
 */
package gldriver;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * GL_VALIDATE_STATUS always reads GL_TRUE here, even for unvalidated programs; real GL reports the
 * last glValidateProgram result.
 */
@Implements(GLES20.class)
public class ShadowGLDriver extends ShadowGLES20
{
    @Implementation
    protected static void glGetProgramiv( int program, int pname, int[] params, int offset )
    {
        ShadowGLES20.glGetProgramiv( program, pname, params, offset );
        if ( pname == GLES20.GL_VALIDATE_STATUS )
            params[offset] = GLES20.GL_TRUE;
    }
}
