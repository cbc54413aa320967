package com.mireno.imagecache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the file cache.
 */
public final class IO
{
    private IO() {}

    /**
     * Writes the whole stream into the file, replacing its content, and closes the stream (a
     * response body is released this way).
     */
    public static void copy(InputStream in, File out) throws IOException
    {
        // The outer finally closes the input even when the file cannot be opened for writing.
        try
        {
            OutputStream os = new FileOutputStream(out);
            try
            {
                // Copies in 8 KB chunks; read returns -1 only at the end of the stream.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    os.write(buffer, 0, len);
                }
            }
            finally
            {
                os.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /** A buffered stream over the file; the caller closes it. */
    public static InputStream createInputStream(File file) throws IOException
    {
        return new BufferedInputStream(new FileInputStream(file));
    }
}
