/*
 * Reads an HTTP connection's response body into one string; the caller opens and configures the
 * connection, and this class only drains its input stream.
 */
package com.brimeno.ui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/** HTTPS helper for the app's servers. */
public class SslCertificateClass {

    /** Reads the whole response body, lines joined with no separator; null on error. */
    public String readHttpInputStreamToString(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        // HttpURLConnection.getInputStream throws for error status codes, so those responses also
        // end in the catch and give null, not the error body.
        try {
            is = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
