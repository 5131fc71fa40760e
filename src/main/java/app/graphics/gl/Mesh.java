/*
 * Groups the vertex arrays of one piece of geometry with an optional index buffer in native byte
 * order. Attributes are looked up by name across all arrays. Indices are allocated on demand
 * through a call that returns the mesh for chaining.
 */
package app.graphics.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class Mesh
{
    public ArrayList<VertexArray> vertexArrays = new ArrayList<VertexArray>();

    public ShortBuffer indices = null;
    public int indexCount = 0;

    public int vertexCount;

    /**
     * Scans the arrays in list order, and each array's attributes in order, and returns the first
     * exact name match or null if none matches; name must not be null.
     */
    public VertexArray.Attribute findAttribute( String name )
    {
        VertexArray.Attribute retAttrib = null;
        for ( VertexArray vertexArray : this.vertexArrays )
        {
            for ( VertexArray.Attribute attribute : vertexArray.attributes )
            {
                if ( name.compareTo( attribute.name ) == 0 )
                {
                    retAttrib = attribute;
                    break;
                }
            }
            if ( retAttrib != null ) break;
        } // end of for loop

        return retAttrib;
    }

    public Mesh( int vertexCount )
    {
        this.vertexCount = vertexCount;
    }

    public Mesh allocateIndices( int indexCount )
    {
        // Each index takes two bytes, so allocateIndices(6) allocates 12 bytes and yields a
        // 6-element ShortBuffer in the device's native byte order.
        this.indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        this.indexCount = indexCount;
        return this;

    }
}
