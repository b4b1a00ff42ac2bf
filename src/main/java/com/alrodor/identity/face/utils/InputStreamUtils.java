/*
 * Reads a whole input stream into memory, either as a byte array or as a string, and closes
 * streams without reporting errors. Neither reader closes the stream it is given, so callers pair
 * them with close.
 */
package com.alrodor.identity.face.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    public static final byte[] input2byte(InputStream inStream) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        byte[] result = null;

        int len = 0;

        try {

            // Each read asks for at most 100 bytes at offset 0, even though the buffer holds 1024.
            // The loop ends when read returns -1 or 0.
            while ((len = inStream.read(buffer, 0, 100)) > 0) {

                bos.write(buffer, 0, len);

            }
            result = bos.toByteArray();
            bos.close();

        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError while the output buffer grows is rethrown as a checked
            // IOException.
            throw new IOException("stream too large", e);
        }

        return result;

    }

    public static String input2String(InputStream inStream) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int rc = 0;

        try {

            while ((rc = inStream.read()) != -1) {

                bos.write(rc);


            }
            // Bytes are decoded with the platform default charset. An IOException while reading
            // makes the method return null.
            return bos.toString();

        } catch (IOException e) {

        }

        return null;

    }

    public static void close(InputStream is) {
        try {
            if (is != null) is.close();
        } catch (IOException e) {
        }
    }

}
