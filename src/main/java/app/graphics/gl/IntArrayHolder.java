/*
 * Holds a public int array that is created with exactly one element.
 */
package app.graphics.gl;

public class IntArrayHolder
{
    public int[] values;

    public IntArrayHolder()
    {
        this.values = new int[1];
    }

}
