/*
 * A VertexArray that owns one GL buffer object and binds its attributes as byte offsets into that
 * buffer instead of as client-side pointers.
 */
package app.graphics.gl;

import android.opengl.GLES20;

public class VboVertexArray extends VertexArray
{
    public int[] buffer_ids;

    protected VboVertexArray()
    {
        super( null, 0, 0 );
    }

    @Override
    public VertexArray allocate( int vertex_count )
    {
        super.allocate( vertex_count );
        this.buffer_ids = new int[1];
        // Generates exactly one buffer name, after super.allocate has sized the client-side
        // buffer.
        GLES20.glGenBuffers( this.buffer_ids.length, buffer_ids, 0 );
        return this;
    }

    @Override
    public void bindAttributes( ShaderProgram shaderProgram )
    {
        // The start offset is the client buffer's position, and each attribute advances it by size
        // times the component size; with float components, a 3-float attribute followed by a
        // 4-float one gives offsets 0 and 12.
        int offset = this.buffer.position();
        for ( VertexArray.Attribute attr : this.attributes )
        {
            // Unboxing throws NullPointerException if bindLocations did not record this name.
            int location = shaderProgram.locations.get(attr.name);
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, this.buffer_ids[0] );
            GLES20.glVertexAttribPointer(location, attr.size, this.componentType, false, this.stride, offset);
            GLES20.glEnableVertexAttribArray( location );

            offset += attr.size * this.getComponentSize();
        }
    }
}
