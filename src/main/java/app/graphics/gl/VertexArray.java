package app.graphics.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class VertexArray
{
    /**
     * Inner class: getFloatBuffer views the enclosing array's buffer, which stays null until
     * allocate runs.
     */
    public class Attribute
    {
        public String name;
        public int size;
        /**
         * Byte offset of this attribute within one interleaved vertex.
         */
        public int offset = 0;

        public Attribute(String name, int size)
        {
            this.name = name;
            this.size = size;
        }

        public FloatBuffer getFloatBuffer()
        {
            return buffer.asFloatBuffer();
        }
    }

    public ArrayList<Attribute> attributes = new ArrayList<Attribute>();
    public ByteBuffer buffer = null;
    public int componentType = 0;
    public int byteCount = 0;
    public int stride = 0;

    public VertexArray( String name, int size, int componentType )
    {
        // we don't call add() because we don't want allocate() to be called yet.

        // create the attribute and add it
        Attribute attr = new Attribute( name, size );

        // if we already have an attribute set in, adjust appropriately
        if ( this.attributes.size() > 0 )
        {
            Attribute previous = this.attributes.get(this.attributes.size() - 1);
            attr.offset = previous.offset + (previous.size * this.getComponentSize());
        }
        this.attributes.add(attr);

        this.componentType = componentType;

    }

    /**
     * With one 3-float attribute, stride = 0 + 3*4 = 12. Then allocate(100) stores 1200, a byte
     * count, in byteCount and sizes the buffer to match.
     */
    public VertexArray allocate( int vertexCount )
    {
        Attribute prevAttr = this.attributes.get( this.attributes.size() -1 );
        this.stride = prevAttr.offset + (prevAttr.size * this.getComponentSize() );
        this.byteCount = vertexCount * this.stride;

        this.buffer = ByteBuffer.allocateDirect(this.byteCount).order(ByteOrder.nativeOrder());
        return this;
    }

    /**
     * Only GL_FLOAT (4 bytes) is supported. Any other type throws.
     */
    public int getComponentSize()
    {
        if ( this.componentType == GLES20.GL_FLOAT )
            return 4;
        else
            throw new GlException("VA", "Tipe not supported.");
    }

    public void bindAttributes( ShaderProgram shader )
    {
        // Client-side pointers read from the buffer's current position. Each attribute is reached
        // by advancing it by that attribute's byte size, then the position is put back.
        int origPosition = this.buffer.position();
        for ( Attribute attr : this.attributes )
        {
            int location = shader.locations.get( attr.name );
            // One shared stride lets interleaved attributes step a whole vertex per element.
            GLES20.glVertexAttribPointer( location, attr.size, componentType, false, stride, this.buffer );
            GLES20.glEnableVertexAttribArray( location );

            this.buffer.position( this.buffer.position() + attr.size * this.getComponentSize() );
        }
        // restore the original position of the buffer
        this.buffer.position( origPosition );
    }
}
