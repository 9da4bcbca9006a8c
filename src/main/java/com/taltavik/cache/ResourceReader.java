package com.taltavik.cache;

import com.badlogic.gdx.Gdx;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader 
{
    /**
     * Reads the whole resource as text after stripping one leading slash. Each chunk of up to 1000
     * bytes is decoded on its own.
     */
    public static String readText(String name) throws IOException 
    {
        if (name.startsWith("/")) 
        {
            name = name.substring(1);
        }
        Logger.log("Loading..." + name, (short) 1);
        InputStream is = Gdx.files.internal(name).read();
        String result = "";
        while (true) 
        {
            byte[] chunk;
            byte[] buffer = new byte[1000];
            int count = is.read(buffer, 0, 1000);
            // A read of 0 bytes ends the text, just like end of stream.
            if (count == 0 || count == -1) 
            {
                chunk = null;
            } 
            else 
            {
                chunk = new byte[count];
                System.arraycopy(buffer, 0, chunk, 0, count);
            }
            if (chunk == null) 
            {
                return result;
            }
            result = result + new String(chunk);
        }
    }
}
