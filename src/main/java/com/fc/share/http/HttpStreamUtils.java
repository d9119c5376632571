/*
 * Reads HTTP input byte by byte. readLine returns one CRLF-terminated line and returns null for a
 * blank line. readAll drains a stream into a UTF-8 string.
 */
package com.fc.share.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpStreamUtils {

    public static String readLine(InputStream inputStream) throws IOException {

        StringBuilder sb = new StringBuilder();
        int cin = 0;
        int pre = 0;

        // The loop stops once the previous byte was CR and the current one is LF, or at end of
        // stream.
        while (cin != -1 && !(pre == '\r' && cin == '\n')) {
            pre = cin;
            cin = inputStream.read();
            // Each byte becomes one char, and the CRLF is kept in the result. At end of stream the
            // -1 is appended too, as char 0xFFFF.
            sb.append((char) cin);
        }

        String line = sb.toString();
        // The builder never yields null, so only a line that is exactly CRLF returns null.
        if (line == null || line.equals("\r\n")) {
            return null;
        }
        return line;
    }

    public static String readAll(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int length = 0;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            // Bytes are gathered first and decoded as UTF-8 once, so multi-byte characters split
            // across reads stay intact. An IOException yields null.
            return output.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
