/*
 * Volley request that decodes the response body with Gson into an object of the given class and
 * hands it to a listener on delivery. Form params, if any, come from the map given at
 * construction.
 */
package com.alvenor.awards.utils.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request whose response body (JSON) is turned by Gson into an object of the given class.
 * Params, when given, are sent as form fields (application/x-www-form-urlencoded).
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * Each request creates its own Gson instance.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Map<String, String> mParams;
    private final Listener<T> mListener;

    /**
     * GET request.
     */
    public GsonRequest(String url, Class<T> clazz, Listener<T> listener, ErrorListener errorListener) {
        // GET with null params, so no form body is built.
        this(Method.GET, null, url, clazz, listener, errorListener);
    }

    /**
     * Request of the given method, with form params (may be null).
     */
    public GsonRequest(int method, Map<String, String> params, String url, Class<T> clazz,
            Listener<T> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mParams = params;
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The response's cache headers set how long Volley may keep it. A JSON syntax error
            // becomes a ParseError for the error listener.
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener, the parsed result is dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
