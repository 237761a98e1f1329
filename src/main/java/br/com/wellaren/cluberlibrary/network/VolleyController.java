/*
 * Sends the app's HTTP calls through one started Volley queue and hands the JSON answers back.
 * Callers use makeRequest with a callback, or synchronousRequest to block. Both build a
 * JsonRequest, which puts the params in the URL or the body and adds the auth headers. They then
 * pass it to add, which tags it as tag_name, turns off caching and retries, and queues it.
 * Failures reach callers as an ErrorMessage built by toErrorMessage, or as a RuntimeException on
 * the blocking path, and every URL passes the rewriter before it is opened.
 */
package br.com.wellaren.cluberlibrary.network;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's single request queue. GET and DELETE send their params in the query string, POST and
 * PUT as a form body; params with a null value are left out. Every request carries the Basic
 * authorization of the server user; requests are tagged with the screen's tag and a name, so a
 * screen cancels its own requests.
 */
public class VolleyController {
    private static final String TAG = "VolleyController";
    /**
     * Used both as each request's timeout and as how long synchronousRequest waits on its future:
     * 30 seconds.
     */
    private static final int TIMEOUT_MS = 30000;

    /** Setting "from=to,...": URLs starting with a from prefix go to its to prefix instead. */
    private static final String SETTING_URL_REDIRECTS = "cluber.url.redirects";

    /**
     * The property is read on each request, not once, so a change takes effect on the next call.
     * The first entry whose from prefix matches wins. Entries without '=' or with an empty from
     * part are skipped, and an unset property splits into one empty entry that matches nothing.
     */
    private static final HurlStack.UrlRewriter URL_REWRITER = new HurlStack.UrlRewriter() {
        @Override
        public String rewriteUrl(String url) {
            for (String redirect : System.getProperty(SETTING_URL_REDIRECTS, "").split(",")) {
                int eq = redirect.indexOf('=');
                if (eq > 0 && url.startsWith(redirect.substring(0, eq))) {
                    // eq is also the length of the from prefix, so the rest of the URL is kept:
                    // with the entry "ab=xyz", the URL "ab/c" becomes "xyz/c".
                    return redirect.substring(eq + 1) + url.substring(eq);
                }
            }
            return url;
        }
    };

    /**
     * Created lazily by getInstance under the class lock and shared by every caller.
     */
    private static VolleyController mInstance;
    private final RequestQueue mRequestQueue;

    private VolleyController(Context context) {
        // Cached responses would go to the "volley" folder of the app's cache directory, but add
        // turns caching off for every request this class queues.
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack(URL_REWRITER)));
        // The queue is started once here, so requests added later run without further setup.
        mRequestQueue.start();
    }

    public static synchronized VolleyController getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept, so the singleton does not hold on to the screen
            // that first asked for it.
            mInstance = new VolleyController(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Queues an authorized request and calls back on the main thread. A JSONException thrown by
     * onSuccess is logged and turned into the same empty error (status 0, no message) as a failure
     * with no response, so onError also covers answers the callback could not read.
     */
    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallback callback, String tag, String name) {
        add(new JsonRequest(method, url, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    callback.onSuccess(response);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "onSuccess: " + e);
                    callback.onError(new ErrorMessage(0, null, ""));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(toErrorMessage(error));
            }
        }), tag, name);
    }

    /**
     * Same as the other makeRequest, but extras is handed back untouched to both outcomes, so the
     * caller can tell which of its calls answered.
     */
    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallbackParams callback, final Map<String, Object> extras, String tag, String name) {
        add(new JsonRequest(method, url, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    callback.onSuccess(response, extras);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "onSuccess: " + e);
                    callback.onError(new ErrorMessage(0, null, ""), extras);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(toErrorMessage(error), extras);
            }
        }), tag, name);
    }

    /**
     * The version check, which the splash screen makes before anything else.
     */
    public void makeRequestVersaoApp(int method, String url, Map<String, String> params, VolleyCallback callback, String tag, String name) {
        // Takes the same path as makeRequest: authorized, tagged, uncached and not retried.
        makeRequest(method, url, params, callback, tag, name);
    }

    /**
     * Cancels the requests of a tag with the given names, or all the tag's requests when no name
     * is given.
     */
    public void cancelRequest(final String tag, final String... names) {
        // The filter runs over every request in the queue; the tags it compares are the strings
        // add set, tag + "_" + name.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Object requestTag = request.getTag();
                // Requests tagged by other code with a non-string tag, or not tagged at all, are
                // never cancelled here.
                if (!(requestTag instanceof String)) {
                    return false;
                }
                if (names == null || names.length == 0) {
                    // With tag "Home" this matches "Home_LOGIN" and any other tag that begins with
                    // "Home_".
                    return ((String) requestTag).startsWith(tag + "_");
                }
                for (String name : names) {
                    // Names must match exactly: tag "Home" with name "LOGIN" cancels only
                    // "Home_LOGIN".
                    if (requestTag.equals(tag + "_" + name)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public JSONObject synchronousRequest(int method, String url, Map<String, String> params, String tagPrefix, String name) {
        return synchronousRequest(method, url, params, tagPrefix, name, true);
    }

    /**
     * Blocks until the answer comes; not to be called on the main thread. Without auth the
     * server user's authorization is not sent (for servers other than the app's). Failures are
     * thrown unchecked: the location requests that call it do not declare them.
     */
    public JSONObject synchronousRequest(int method, String url, Map<String, String> params, String tagPrefix, String name, boolean auth) {
        // The future is both the success and the error listener, so whichever outcome Volley
        // delivers completes it.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonRequest request = new JsonRequest(method, url, params, auth, future, future);
        // Linking the request lets a cancel of the future cancel the queued request.
        future.setRequest(request);
        add(request, tagPrefix, name);
        try {
            // A wait longer than TIMEOUT_MS ends in a TimeoutException, which is wrapped below.
            return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Volley errors are turned into an ErrorMessage first, so the exception text carries
            // the server's answer; the VolleyError stays the cause.
            if (e.getCause() instanceof VolleyError) {
                ErrorMessage errorMessage = toErrorMessage((VolleyError) e.getCause());
                throw new RuntimeException(errorMessage.getMessageOrDefault(errorMessage.toString()), e.getCause());
            }
            throw new RuntimeException(e);
        } catch (InterruptedException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    private void add(JsonRequest request, String tag, String name) {
        // This is the tag format cancelRequest relies on; a null name gives "tag_null".
        request.setTag(tag + "_" + name);
        // Answers are always fetched fresh, never served from the disk cache.
        request.setShouldCache(false);
        // 30 seconds per attempt, 0 retries and a backoff multiplier of 1: a request is sent once
        // and fails on its first timeout or error.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        LogUtil.d(TAG, request.getMethod() + " " + request.getUrl());
        mRequestQueue.add(request);
    }

    /**
     * Turns a Volley failure into what callbacks see. With no HTTP answer (no connection, timeout)
     * it gives status 0 and an empty body. Otherwise it gives the status, the body as UTF-8 text
     * and, if the body is a JSON object, its "Message" field.
     */
    private static ErrorMessage toErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            return new ErrorMessage(0, null, "");
        }
        String body = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        String message = null;
        try {
            // optString with a null fallback leaves message null when the field is absent.
            message = new JSONObject(body).optString("Message", null);
        } catch (JSONException e) {
            // Not a JSON answer: the screen shows its own text.
        }
        return new ErrorMessage(response.statusCode, message, body);
    }

    /**
     * A request whose params go in the query for GET and DELETE and in the form body otherwise,
     * and whose answer is always parsed as one JSON object.
     */
    private static class JsonRequest extends Request<JSONObject> {
        /**
         * A copy of the caller's params without null values, so later changes to the caller's map
         * do not reach the body.
         */
        private final Map<String, String> params = new HashMap<>();
        private final boolean auth;
        private final Response.Listener<JSONObject> listener;

        JsonRequest(int method, String url, Map<String, String> params, boolean auth,
                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The URL must be final before super runs, which is why it is built by a static
            // helper.
            super(method, withQuery(method, url, params), errorListener);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        this.params.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            this.auth = auth;
            this.listener = listener;
        }

        private static String withQuery(int method, String url, Map<String, String> params) {
            // Other methods, and a GET or DELETE without params, keep the URL as given.
            if ((method != Method.GET && method != Method.DELETE) || params == null || params.isEmpty()) {
                return url;
            }
            // A GET to "x/AlertaNotificacao" with usuarioID=5 gives
            // "x/AlertaNotificacao?usuarioID=5". appendQueryParameter encodes keys and values and
            // keeps any query already in the URL.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            return builder.build().toString();
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley form-encodes this null-free map as the body of POST and PUT.
            return params;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            // Only requests with auth carry these headers; synchronousRequest with auth false
            // sends none.
            if (auth) {
                String credentials = AppConfig.Defaults.SERVER_USERNAME + ":" + AppConfig.Defaults.SERVER_PASSWORD;
                // NO_WRAP keeps the Base64 text on one line; a line break would end the header
                // value.
                headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                headers.put("DevTheta", "true");
            }
            return headers;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")).trim();
                // An empty or blank body counts as success with an empty object, so calls that
                // answer with no content still reach onSuccess.
                JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                // Any failure to decode or parse, including a JSON array or plain text, becomes an
                // error that keeps the response, so toErrorMessage still reports the status and
                // body.
                return Response.error(new VolleyError(response));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Volley calls this on the main thread, and only for a request that was not cancelled.
            listener.onResponse(response);
        }
    }
}
