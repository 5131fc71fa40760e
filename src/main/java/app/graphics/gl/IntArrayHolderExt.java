/*
 * Adds nothing to IntArrayHolder and inherits its one-element values array.
 */
package app.graphics.gl;

public class IntArrayHolderExt extends IntArrayHolder
{
}
