/*
 * Reads a stream to its end in 4096-byte chunks, closes it and decodes the bytes as UTF-8.
 */
package com.ct108.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    public static String inputStream2String(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The stream is closed here, so callers must not reuse it.
        in.close();
        return out.toString("UTF-8");
    }
}
