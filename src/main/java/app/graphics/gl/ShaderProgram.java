/*
 * Wraps one GLES 2.0 program. compileShader produces shader handles, which the caller stores in
 * vertexShader and fragmentShader before linkProgram joins them, and validateProgram then checks
 * the linked result. bindLocations queries every attribute name in a mesh and every entry of
 * uniformNames, caching the locations in one map. bindMesh uses that map when each vertex array
 * points its attributes at the program. Each step throws GlException on failure and returns this
 * so that calls chain.
 */
package app.graphics.gl;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShaderProgram
{
    public int program;
    public int vertexShader;
    public int fragmentShader;

    /**
     * Attribute names and uniform names share this map, so an attribute and a uniform with the
     * same name overwrite each other.
     */
    public Map<String, Integer> locations = new HashMap<String, Integer>();

    public ArrayList<String> uniformNames = new ArrayList<String>();

    public Mesh mesh = null;

    /**
     * Must run after linkProgram because locations are queried on program, and uniformNames must
     * be filled first. glGetAttribLocation and glGetUniformLocation return -1 for names the
     * program lacks, and that -1 is stored as is.
     */
    public ShaderProgram bindLocations( Mesh mesh )
    {
        // loop through for each vertex array in the mesh
        for ( VertexArray vertexArray : mesh.vertexArrays )
        {
            // first get each attribute name
            for ( VertexArray.Attribute attr : vertexArray.attributes )
            {
                String attrName = attr.name;
                int location = GLES20.glGetAttribLocation( program, attrName );
                this.locations.put( attrName, location );
            }
        }

        // then get each uniform in the list of uniform names
        for ( String name : this.uniformNames )
        {
            int location = GLES20.glGetUniformLocation( this.program, name );
            this.locations.put( name, location );
        }

        return this;
    }


    /**
     * Requires bindLocations for the same mesh first, because each array unboxes a location from
     * the map, and a name that is missing throws NullPointerException.
     */
    public ShaderProgram bindMesh( Mesh mesh )
    {
        this.mesh = mesh;
        boolean vboVertexArrays = false;
        for ( VertexArray vertexArray : mesh.vertexArrays )
        {
            vertexArray.bindAttributes( this );

            // This is an exact class test, so subclasses of VboVertexArray do not set the flag;
            // when it is set, GL_ARRAY_BUFFER is reset to 0 afterwards so that later client-side
            // pointers are not read as offsets into a buffer object.
            if ( vertexArray.getClass() == VboVertexArray.class )
                vboVertexArrays = true;
        }

        // If VBOs are in use, unbind the most recently bound one.
        if ( vboVertexArrays ) GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
        return this;
    }

    public static int compileShader( int type, String shaderCode )
    {
        // Create shader of the appropriate type (vertex , fragment)
        final int shaderHandle = GLES20.glCreateShader( type );

        // glCreateShader returns 0 when it cannot create a shader; the source goes into the
        // message to show which shader failed.
        if ( shaderHandle == 0 )
        {
            throw new GlException("Shader", "Could not create new shader.\n" + shaderCode);
        }

        // Attach and compile the source code
        GLES20.glShaderSource( shaderHandle, shaderCode );
        GLES20.glCompileShader( shaderHandle );

        // Get the compilation status of the shader
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv( shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0 );

        // A zero status means compilation failed; the handle is deleted before throwing, and the
        // exception carries the source but not the GL info log.
        if ( compileStatus[0] == 0 )
        {
            GLES20.glDeleteShader( shaderHandle );
            throw new GlException("Shader", "Compilation of new shader failed.\n" + shaderCode);
        }

        return shaderHandle;
    }

    public ShaderProgram linkProgram()
    {
        // Requires vertexShader and fragmentShader to already hold compiled handles, for example
        // from compileShader.
        this.program = GLES20.glCreateProgram();

        if ( this.program == 0 )
            throw new GlException( "Shader", "Could not create new program." );


        GLES20.glAttachShader( this.program, this.vertexShader );
        GLES20.glAttachShader( this.program, this.fragmentShader );
        GLES20.glLinkProgram( this.program );

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv( this.program, GLES20.GL_LINK_STATUS, linkStatus, 0 );

        if ( linkStatus[0] == 0 )
        {
            GLES20.glDeleteProgram( this.program );
            throw new GlException( "Shader", "Could not link program." );
        }

        return this;
    }

    public ShaderProgram validateProgram()
    {
        // glValidateProgram judges the program against the current GL state, so the result can
        // depend on what is bound when it is called.
        GLES20.glValidateProgram( this.program );
        final int[] validationStatus = new int[1];
        GLES20.glGetProgramiv( this.program, GLES20.GL_VALIDATE_STATUS, validationStatus, 0 );

        if ( validationStatus[0] == 0 )
            throw new GlException("Shader", "Program validation failed." );

        return this;
    }

}
