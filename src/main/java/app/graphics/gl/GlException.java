/*
 * Unchecked exception for GL failures, with the message formatted as tag:message.
 */
package app.graphics.gl;

public class GlException extends RuntimeException
{

    public GlException( String tag, String message )
    {
        super( tag + ":" + message );

    }
}
