package com.taltavik.cache;

import com.badlogic.gdx.Gdx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader 
{
    /**
     * Reads the whole resource as text after stripping one leading slash. The chunks of up to 1000
     * bytes are collected and decoded once, so a character split between chunks stays whole.
     */
    public static String readText(String name) throws IOException 
    {
        if (name.startsWith("/")) 
        {
            name = name.substring(1);
        }
        Logger.log("Loading..." + name, Logger.LEVEL_INFO);
        InputStream is = Gdx.files.internal(name).read();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try 
        {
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
                    return new String(result.toByteArray());
                }
                result.write(chunk, 0, chunk.length);
            }
        } 
        finally 
        {
            is.close();
        }
    }
}
