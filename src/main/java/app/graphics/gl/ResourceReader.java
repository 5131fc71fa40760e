/*
 * Loads an Android raw resource into a String. Read failures and lookup failures are wrapped in
 * unchecked exceptions that carry the resource id.
 */
package app.graphics.gl;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceReader
{
    // helper for reading resources
    public static String readRawResource(Context context, int id)
    {
        StringBuilder body = new StringBuilder();

        try
        {
            InputStream inputStream = context.getResources().openRawResource(id);
            // Without a charset argument, InputStreamReader decodes the bytes with the platform
            // default charset.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String nextLine;
            // readLine strips each line terminator and a newline is appended after every line, so
            // CRLF endings come back as LF only and any non-empty result ends in a newline.
            while ((nextLine = bufferedReader.readLine()) != null)
            {
                body.append(nextLine);
                body.append('\n');
            }
            bufferedReader.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not open resource: " + id, e);
        }
        catch (Resources.NotFoundException nfe)
        {
            throw new RuntimeException("Resource not found: " + id, nfe);
        }

        return body.toString();
    }
}
