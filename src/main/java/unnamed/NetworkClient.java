/*
 * Wraps HttpURLConnection in one static call that sends a single request, reads the whole reply
 * body and always disconnects, turning every kind of failure into null.
 */
package unnamed;

import android.content.Context;

import com.welsario.app.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP call to the ayeT API (R.string.ayet_base_url + fragment): GET without a body, else POST;
 * returns the response body, or null on failure or a non-2xx answer.
 */
public class NetworkClient {

    public static String request(Context context, String urlFragment, String body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(context.getString(R.string.ayet_base_url) + urlFragment);
            connection = (HttpURLConnection) url.openConnection();
            // Each timeout is 15 s: connecting may wait that long, and so may any single read of
            // the reply.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A null or empty body selects GET, so callers choose the method simply by whether
            // they pass a body.
            if (body != null && !body.isEmpty()) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // The body is encoded as UTF-8 to match the declared charset, and it is written
                // before getResponseCode sends the request.
                out.write(body.getBytes("UTF-8"));
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }

            int code = connection.getResponseCode();
            // A status outside 200 to 299 returns null before any body is read, which looks the
            // same to the caller as a network failure.
            if (code < 200 || code > 299) { return null; }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the stream in 4096-byte chunks until read returns -1 at the end of the body.
            while ((n = in.read(buffer)) != -1) { result.write(buffer, 0, n); }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            // Any exception, from a malformed address to a broken read, becomes null; the finally
            // block still runs.
            return null;
        } finally {
            // Runs on every exit, including the early return for a non-2xx status.
            if (connection != null) { connection.disconnect(); }
        }
    }
}
