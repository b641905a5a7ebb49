/*
 * Singleton client that runs HTTP requests to the backend on a pool of four threads and hands
 * every outcome back on the main thread. Each public method builds a URL from the base URL, adds
 * an optional token and body, and calls request with an adapter that turns the generic
 * OnRequestCompleted into the caller's own callback. request sends the body as JSON, turns any
 * status outside 200 to 299 into an IOException, and reads the response as JSON of the given
 * class, decodes it as a Bitmap, or skips it when the class is null. Any exception is caught and
 * delivered with a null result. resources also caches a non-null result through ASRResources.save
 * before its callback runs.
 */
package com.jalleria.juventuscam.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belvadex.library.utils.ApplicationUtils;
import com.google.gson.Gson;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.network.model.ASRResources;
import com.jalleria.juventuscam.network.model.ASRUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the backend, whose base URL is the server_url string. Requests run off the main
 * thread; callbacks run on the main thread, with the exception and a null result on failure.
 */
public class ASRClient {

    // ============================================================================================
    // CALLBACKS SECTION
    // ============================================================================================

    public interface OnResourcesCompleted {
        /**
         * Runs on the main thread; whenever exception is set, resources is null.
         */
        void onResourcesCompleted(Exception exception, ASRResources resources);
    }

    public interface OnUserLoginCompleted {
        void onUserLoginCompleted(Exception exception, ASRUser user);
    }

    public interface OnUserRegisterCompleted {
        void onUserRegisterCompleted(Exception exception, ASRUser user);
    }

    public interface OnUserDeleteCompleted {
        void onUserDeleteCompleted(Exception exception);
    }

    public interface OnDeviceRegisterCompleted {
        void onDeviceRegisterCompleted(Exception exception);
    }

    public interface OnDownloadBitmapCompleted {
        void onDownloadBitmapCompleted(Exception exception, Bitmap bitmap);
    }

    /**
     * The adapter target of every public method; T is the class passed to request, and methods
     * that pass a null class use Object and always receive a null result.
     */
    private interface OnRequestCompleted<T> {
        void onRequestCompleted(Exception exception, T result);
    }

    // ============================================================================================
    // PRIVATE VARS SECTION
    // ============================================================================================

    private static ASRClient sInstance;

    private final Gson mGson = new Gson();
    /**
     * At most four requests run at once; further ones wait in the pool's queue, so callbacks
     * follow completion order, not call order.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper so that every callback may touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Paths such as "api/login" are appended with no separator, so this value must end with a
     * slash for the URLs to be well formed.
     */
    private String mBaseUrl;

    // ============================================================================================
    // PUBLIC METHODS SECTION
    // ============================================================================================

    private ASRClient() {
        // Read once from the application resources, so the client can be built without any
        // activity context.
        mBaseUrl = ApplicationUtils.getApplication().getString(R.string.server_url);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance and share one
     * pool and handler.
     */
    public static synchronized ASRClient getInstance() {
        if (sInstance == null) {
            sInstance = new ASRClient();
        }
        return sInstance;
    }

    public String getTOSUrl() {
        // Resolved against the base URL, so a base of B + "/" gives B + "/tos.html".
        return mBaseUrl + "tos.html";
    }

    public String getResetPasswordUrl() {
        return mBaseUrl + "password-reset.html";
    }

    /**
     * Loads the editor resources and caches them on success.
     */
    public void resources(Context context, final OnResourcesCompleted callback) {
        // Neither a token nor a body is needed; the response is parsed as ASRResources.
        request("GET", mBaseUrl + "api/resources", null, null, ASRResources.class, new OnRequestCompleted<ASRResources>() {
            @Override
            public void onRequestCompleted(Exception exception, ASRResources resources) {
                // Saved only on success, so a failed load leaves the previously cached copy in
                // place for later reads through getCurrent.
                if (resources != null) {
                    resources.save();
                }
                callback.onResourcesCompleted(exception, resources);
            }
        });
    }

    public void login(Context context, String username, String password, final OnUserLoginCompleted callback) {
        // Gson writes this map as a JSON object with the two keys, for example
        // {"username":"u","password":"p"}.
        Map<String, String> body = new HashMap<String, String>();
        body.put("username", username);
        body.put("password", password);

        // Sent without a token because the ASRUser parsed from the response is what carries the id
        // and token later calls need.
        request("POST", mBaseUrl + "api/login", null, body, ASRUser.class, new OnRequestCompleted<ASRUser>() {
            @Override
            public void onRequestCompleted(Exception exception, ASRUser user) {
                callback.onUserLoginCompleted(exception, user);
            }
        });
    }

    public void register(Context context, ASRUser user, final OnUserRegisterCompleted callback) {
        // The whole ASRUser is serialized as the body, so every field set on it, profile included,
        // goes to the backend.
        request("POST", mBaseUrl + "api/register", null, user, ASRUser.class, new OnRequestCompleted<ASRUser>() {
            @Override
            public void onRequestCompleted(Exception exception, ASRUser user) {
                callback.onUserRegisterCompleted(exception, user);
            }
        });
    }

    public void delete(Context context, ASRUser user, final OnUserDeleteCompleted callback) {
        // Authorized by the user's token; the null class means the response body is never read, so
        // success is signalled only by a null exception.
        request("DELETE", mBaseUrl + "api/users/" + user.id, user.token, null, null, new OnRequestCompleted<Object>() {
            @Override
            public void onRequestCompleted(Exception exception, Object result) {
                callback.onUserDeleteCompleted(exception);
            }
        });
    }

    public void registerDevice(Context context, ASRUser user, String registrationId, final OnDeviceRegisterCompleted callback) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("registration_id", registrationId);

        request("POST", mBaseUrl + "api/users/" + user.id + "/devices", user.token, body, null, new OnRequestCompleted<Object>() {
            @Override
            public void onRequestCompleted(Exception exception, Object result) {
                // Unlike the other methods, this one accepts a null callback.
                if (callback != null) {
                    callback.onDeviceRegisterCompleted(exception);
                }
            }
        });
    }

    public void downloadImage(Context context, String url, final OnDownloadBitmapCompleted callback) {
        // The URL is used as given, not joined to the base URL; Bitmap.class routes request to
        // image decoding.
        request("GET", url, null, null, Bitmap.class, new OnRequestCompleted<Bitmap>() {
            @Override
            public void onRequestCompleted(Exception exception, Bitmap bitmap) {
                callback.onDownloadBitmapCompleted(exception, bitmap);
            }
        });
    }

    /**
     * Downloads an image into an image view.
     */
    public void downloadImage(Context context, final ImageView imageView, String url, final OnDownloadBitmapCompleted callback) {
        downloadImage(context, url, new OnDownloadBitmapCompleted() {
            @Override
            public void onDownloadBitmapCompleted(Exception exception, Bitmap bitmap) {
                // The view changes only on success, so after a failure it keeps whatever image it
                // showed before.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                if (callback != null) {
                    callback.onDownloadBitmapCompleted(exception, bitmap);
                }
            }
        });
    }

    // ============================================================================================
    // PRIVATE METHODS SECTION
    // ============================================================================================

    /**
     * Sends a request with an optional JSON body and reads the response as JSON of the given type,
     * as a Bitmap, or not at all when the type is null.
     */
    private <T> void request(final String method, final String url, final String token, final Object body,
                             final Class<T> type, final OnRequestCompleted<T> callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;

                try {
                    // A malformed URL or a failed connection throws here and ends up in the catch
                    // below, like every later failure.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod(method);
                        if (token != null) {
                            // The header has the form "Token " followed by the token, for example
                            // "Token abc".
                            connection.setRequestProperty("Authorization", "Token " + token);
                        }
                        if (body != null) {
                            // setDoOutput must be set before getOutputStream, and the body must be
                            // written before getResponseCode, which completes the exchange.
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/json");
                            OutputStream out = connection.getOutputStream();
                            out.write(mGson.toJson(body).getBytes("UTF-8"));
                            out.close();
                        }

                        int code = connection.getResponseCode();
                        // For example a 401 on a login becomes "POST <url>: HTTP 401", delivered
                        // as the exception with a null result.
                        if (code < 200 || code >= 300) {
                            throw new IOException(method + " " + url + ": HTTP " + code);
                        }

                        InputStream in = connection.getInputStream();
                        // Compared by identity, so only the exact Bitmap class selects decoding;
                        // decodeStream returns null for data it cannot decode, which is turned
                        // into an IOException here.
                        if (type == Bitmap.class) {
                            result = type.cast(BitmapFactory.decodeStream(in));
                            if (result == null) {
                                throw new IOException(url + " is not an image");
                            }
                        } else if (type != null) {
                            result = mGson.fromJson(new InputStreamReader(in, "UTF-8"), type);
                        }
                        in.close();
                    } finally {
                        // Runs on success and on every failure after the connection was opened.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    error = e;
                    // Cleared so that a failure after parsing, such as closing the stream, never
                    // reports a result together with an error.
                    result = null;
                }

                // Final copies are needed because the anonymous Runnable can only capture final
                // locals.
                final Exception f_error = error;
                final T f_result = result;
                // The whole exchange ran on a pool thread; the callback is posted so it runs on
                // the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRequestCompleted(f_error, f_result);
                    }
                });
            }
        });
    }
}
