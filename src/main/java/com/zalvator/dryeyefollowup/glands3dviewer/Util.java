package com.zalvator.dryeyefollowup.glands3dviewer;

import java.io.Closeable;
import java.io.IOException;

public final class Util
{
    private Util() { }

    /** Closes the stream, if any, and ignores a failure to close it. */
    public static void closeSilently(Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // nothing left to do with a stream that won't close
        }
    }
}
