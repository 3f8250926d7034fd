/*
 * Static helpers used across the app: blocking and async HTTP calls, multipart upload with
 * optional image downscaling, a connectivity check, soft keyboard control and saving a JPEG. The
 * blocking calls open an HttpURLConnection, read the whole body as UTF-8 through read, and turn IO
 * failures into an empty string, so callers must treat "" as a failed request. Android forbids
 * network calls on the main thread, so these blocking calls must run elsewhere. The async calls
 * hand the work to AsyncHttpClient and report through a JsonHttpResponseHandler.
 */
package com.tordenor.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tordenor.async.OnAsyncTaskCompleteListener;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/*
 *
 * network, keyboard and file helpers
 *
 * */
public class Utility {

    private static final String TAG = "Utility";

    /**
     * The private constructor means the class is never instantiated; it has only static members.
     */
    private Utility() {
    }

    /**
     * Blocking GET; returns the body, or "" when the request fails.
     */
    public static String getData(String url) {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet. getInputStream sends the request, and it throws
            // IOException on connection errors and on HTTP error statuses such as 404 or 500,
            // which leads to the empty-string branch.
            connection = (HttpURLConnection) new URL(url).openConnection();
            return read(connection.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "getData " + url, e);
            return "";
        } finally {
            // A malformed URL throws MalformedURLException, an IOException, before the assignment.
            // connection then stays null, and this check keeps finally from throwing.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GET of a URL whose values the caller has encoded already (the client's own decode and
     * re-encode would cut the query at an encoded "#" and split it at an encoded "&").
     */
    public static void asyncGetData(String url, JsonHttpResponseHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // A new client is built for each call, so turning off its URL encoding affects only this
        // one request.
        client.setURLEncodingEnabled(false);
        client.get(url, handler);
    }

    /**
     * Blocking multipart POST of the files at paths, each under its part name and mime type; images
     * wider than width are scaled down to it first. Returns the body, or "" when the request fails.
     */
    public static String postDataWithParametersAndFiles(String url, Map<String, String> params, String[] paths,
                                                        String[] partNames, String[] mimeTypes, int width)
            throws UnsupportedEncodingException {
        // The boundary separates the parts and is repeated in the Content-Type header. Taking it
        // from the current time gives each request its own boundary.
        String boundary = "----tordenor" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // Form fields are written first, each as its own part, with a blank line between the
            // part's headers and its value. A null map sends only the files.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            // paths, partNames and mimeTypes are read at the same index, so they must be at least
            // as long as paths; a shorter partNames or mimeTypes throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < paths.length; i++) {
                File file = new File(paths[i]);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partNames[i]
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + mimeTypes[i]
                        + "\r\n\r\n").getBytes("UTF-8"));
                // The body of this part is either the file's bytes as they are or a downscaled
                // JPEG of them, as decided by scaledImage.
                out.write(scaledImage(file, width));
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing boundary ends with two dashes; without it the multipart body is
            // unterminated.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.flush();
            return read(connection.getInputStream());
        } catch (UnsupportedEncodingException e) {
            // This is rethrown instead of logged so that the declared exception reaches the
            // caller. Its catch must come before the IOException catch because it is a subclass of
            // IOException.
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "postDataWithParametersAndFiles " + url, e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * First decodes only the bounds (inJustDecodeBounds), so the size check costs no pixel memory.
     * Example: a 4000x3000 photo with width 1000 becomes 1000x750 (3000*1000/4000), re-encoded as
     * JPEG at quality 90. An 800-pixel-wide image, or width 0, is sent byte for byte.
     */
    private static byte[] scaledImage(File file, int width) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // When BitmapFactory cannot decode the file, outWidth is left at -1. That is never above
        // width, so such a file is also sent unchanged.
        if (width <= 0 || bounds.outWidth <= width) {
            return Files.readAllBytes(file.toPath());
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // In integer arithmetic the multiplication happens before the division, so the new height
        // rounds down, for example 1001*1000/3000 gives 333.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, bounds.outHeight * width / bounds.outWidth, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /**
     * Multipart upload of the files at paths, each under the part name at the same index; the
     * dialog shows the progress and the listener gets whether the server answered success.
     */
    public static void uploadFiles(String url, String[] paths, String[] partNames, final ProgressDialog progressDialog,
                                   final OnAsyncTaskCompleteListener<Boolean> listener) throws FileNotFoundException {
        // The reply is parsed off the UI thread and its result comes after onFinish, so the
        // listener is called from the result itself.
        uploadFiles(url, partNames, paths, new JsonHttpResponseHandler() {

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    // totalSize can be 0 when unknown, and the guard avoids dividing by zero. The
                    // product is computed as a long before the int cast, so large uploads do not
                    // overflow; 512 of 2048 bytes shows 25.
                    progressDialog.setProgress((int) (bytesWritten * 100 / totalSize));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optInt gives 0 for a reply without a success key, so that counts as failure; any
                // non-zero value counts as success.
                done(response.optInt("success") != 0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body and a failure with a plain-text body (the next
                // method) end the same way.
                done(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                done(false);
            }

            // One exit for every outcome. The dialog is dismissed before the listener runs, so the
            // listener can open its own dialog.
            private void done(boolean success) {
                progressDialog.dismiss();
                listener.onAsyncTaskComplete(success);
            }
        });
    }

    /**
     * Multipart upload of the files at paths, each under the part name at the same index.
     */
    public static void uploadFiles(String url, String[] partNames, String[] paths, JsonHttpResponseHandler handler)
            throws FileNotFoundException {
        RequestParams params = new RequestParams();
        for (int i = 0; i < paths.length; i++) {
            // A path that does not exist throws FileNotFoundException here, before any request is
            // sent.
            params.put(partNames[i], new File(paths[i]));
        }
        new AsyncHttpClient().post(url, params, handler);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyBoard(Activity activity) {
        KeyboardUtil.hideKeyBoard(activity);
    }

    public static void hideKeyBoard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened; the view is only used to supply the
        // window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(View view) {
        KeyboardUtil.showSoftKeyboard(view);
    }

    public static void saveCompressedBitmap(Bitmap bitmap, String path) {
        // try-with-resources closes the stream even when compress fails. Errors are only logged,
        // so the caller cannot tell whether the file was written.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e(TAG, "saveCompressedBitmap " + path, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read returns -1 at the end of the stream, keeping the
            // whole body in memory before decoding it as UTF-8.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
