/*
 * Performs a blocking HTTP GET and returns the response body as one string, or null if the request
 * or the read fails, so callers must run it off the main thread. Lines are joined without their
 * line breaks, and the reader, stream and connection are released in the finally block whatever
 * the outcome.
 */
package com.fentetro.xlsmall.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static String get(String url) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        String result = null;
        BufferedReader reader = null;


        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            in = urlConnection.getInputStream();

            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder buffer = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            result = buffer.toString();

        } catch (Exception ignore) {
            // Any error, including an HTTP error status that makes getInputStream throw, leaves
            // result null.
            Log.e("UpdateChecker", "http post error");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore exception
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore exception
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

}
