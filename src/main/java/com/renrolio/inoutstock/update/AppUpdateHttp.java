/*
 * Makes one HTTP request and returns the body as a UTF-8 string. The status code decides which
 * stream to read. Anything outside 2xx is raised as an IOException carrying the status and the
 * body. The finally block disconnects the connection on every path.
 */
package com.renrolio.inoutstock.update;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Small, dependency-free HTTP client used by the update checker. */
public final class AppUpdateHttp {

    private AppUpdateHttp() {}

    public static String open(String method, String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            // A 3xx that was not followed reads the normal stream, but the 2xx check below still
            // turns it into an IOException carrying that body.
            InputStream stream = code >= 200 && code < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can be null when the server sent no body; readAll then returns "".
            String body = readAll(stream == null ? null : new BufferedInputStream(stream));
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + body);
            }
            return body;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readAll(BufferedInputStream input) throws IOException {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        // Always decodes as UTF-8, whatever charset the response declares.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
