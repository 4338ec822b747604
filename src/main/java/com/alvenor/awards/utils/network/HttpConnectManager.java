/*
 * Wraps one shared Volley request queue and image loader behind a process-wide singleton. Its
 * factory methods build string, image, Gson, JSON and gzip-aware JSON requests, tag them and
 * enqueue them at once. Every request built here returns the same header map from getHeaders, so
 * each request sends whatever setHeader last stored at the time the queue runs it. The GET-style
 * helpers turn a parameter map into a query string on the URL, while the JSON and gzip-JSON
 * request helpers turn it into a JSON body. Callers cancel work by the tag they passed in.
 */
package com.alvenor.awards.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpConnectManager{
    /**
     * These values equal Volley's Request.Method constants (GET 0, POST 1, PUT 2 and so on), so
     * they can be passed as the method argument of the request builders below.
     */
    public static final int METHOD_GET = 0x00;
    public static final int METHOD_PUT = 0x02;
    public static final int METHOD_POST = 0x01;
    public static final int METHOD_DELETE = 0x03;
    public static final int METHOD_HEAD = 0x04;
    public static final int METHOD_OPTIONS = 0x05;
    public static final int METHOD_TRACE = 0x06;
    public static final int METHOD_PATCH = 0x07;
    
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static HttpConnectManager mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Shared by reference with every request's getHeaders override. It is read when a request
     * runs, not when it is built, so changing it affects requests still waiting in the queue.
     */
    private Map<String, String> mMapHeader;
    /**
     * Holds the context from the first getInstance call; the queue itself is built from that
     * context's application context.
     */
    private Context mCtx;
    
    private HttpConnectManager(Context context) {
        mCtx = context;
        // The queue must exist before the ImageLoader is created on the next line, because the
        // loader issues its requests through it.
        mRequestQueue = getRequestQueue();
        mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache(mCtx));
    }
    
    /**
     * Synchronized so that two threads cannot both create an instance. Only the first caller's
     * context is used; later contexts are ignored.
     */
    public static synchronized HttpConnectManager getInstance(Context context) {
        if(mInstance == null)  mInstance = new HttpConnectManager(context);
        return mInstance;
    }
    
    public RequestQueue getRequestQueue() {
        // Created lazily, using the application context and an SSLOkHttp3Stack as the HTTP stack.
        if(mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext(), new SSLOkHttp3Stack());
        }
        
        return mRequestQueue;
    }
    
    /**
     * Every builder below calls this before returning, so the request it hands back is already
     * queued and is useful only for inspection or cancellation.
     */
    private <T> Request<T> add(Request<T> req) { 
        return mRequestQueue.add(req);
    }
 
	/**
	 * All the StrRequest overloads end in the six-argument form, defaulting to GET with no
	 * parameters.
	 */
	public StringRequest StrRequest(Object tag, String url, Listener<String> listener, ErrorListener errorListener) {
		return StrRequest(tag, url, null, listener, errorListener);
	}

	public StringRequest StrRequest(Object tag, int method, String url, Listener<String> listener, ErrorListener errorListener) {
		return StrRequest(tag, method, url, null, listener, errorListener);
	}

    public StringRequest StrRequest(Object tag, String url, HashMap<String, String> params, Listener<String> listener, ErrorListener errorListener) {
		return StrRequest(tag, Method.GET, url, params, listener, errorListener);
	}

    public StringRequest StrRequest(Object tag, int method, String url, HashMap<String, String> params, Listener<String> listener, ErrorListener errorListener) {
    	// A null or empty map appends nothing. Otherwise a query string such as "?a=1" is added
    	// even for POST, so string requests never carry params in a body.
    	url += getStringParamFromMap(params);
    	
    	// Anonymous subclass so that headers come from the shared map when the request is sent.
    	StringRequest stringRequest = new StringRequest(method, url, listener, errorListener) {
            @Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return mMapHeader;
        	}
        };
        
        // The tag is what cancel(tag) matches on.
        stringRequest.setTag(tag);
        add(stringRequest);
        
        return stringRequest;
	}

    public ImageRequest ImageRequest(Object tag, String url, int maxWidth, int maxHeight, ScaleType scaleType, 
    		Bitmap.Config decodeConfig, Listener<Bitmap> listener, ErrorListener errorListener) {
    	// Volley's ImageRequest takes the listener before the size limits, unlike this method's
    	// parameter order.
    	ImageRequest imageRequest = new ImageRequest(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);

    	imageRequest.setTag(tag);
        add(imageRequest);
        
        return imageRequest;
	}

    public void ImageLoaderRequest(ImageView view, String url, int defaultImage, int errorImage) {
    	// The listener shows defaultImage while loading and errorImage on failure. Results are
    	// cached through the LruBitmapCache built in the constructor.
    	ImageLoader.ImageListener listener = ImageLoader.getImageListener(view, defaultImage, errorImage);
        mImageLoader.get(url, listener);
    }
    
    public void ImageLoaderRequest(ImageView view, String url, int defaultImage, int errorImage, int maxWidth, int maxHeight) {
    	ImageLoader.ImageListener listener = ImageLoader.getImageListener(view, defaultImage, errorImage);
        // Passing maxWidth and maxHeight makes the loader decode a scaled-down bitmap and cache it
        // under a key that includes those sizes.
        mImageLoader.get(url, listener, maxWidth, maxHeight);
    }

    public <T> GsonRequest<T> GsonGetRequest(Object tag, String url, HashMap<String, String> params, 
    	Class<T> clazz, Listener<T> listener, ErrorListener errorListener) {
    	// The parameters go into the URL query string built by getStringParamFromMap.
    	return GsonGetRequest(tag, url + getStringParamFromMap(params), clazz, listener, errorListener);
	}
    
    public <T> GsonRequest<T> GsonGetRequest(Object tag, String url, Class<T> clazz, Listener<T> listener, ErrorListener errorListener) {
        GsonRequest<T> gsonRequest = new GsonRequest<T>(url, clazz, listener, errorListener) {
            @Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return mMapHeader;
        	}
        };
    	
        gsonRequest.setTag(tag);
        add(gsonRequest);
        
        return gsonRequest;
	}
    
    public <T> GsonRequest<T> GsonPostRequest(Object tag, String url, Class<T> clazz, Listener<T> listener, ErrorListener errorListener) {
    	return GsonPostRequest(tag,null, url, clazz, listener, errorListener);
    }
    
    public <T> GsonRequest<T> GsonPostRequest(Object tag, Map<String, String> params, String url, Class<T> clazz, Listener<T> listener, ErrorListener errorListener) {
    	return GsonRequest(tag, params, url, Method.POST, clazz, listener, errorListener);
    }
    
    public <T> GsonRequest<T> GsonRequest(Object tag, Map<String, String> params, String url, int method, Class<T> clazz, Listener<T> listener, ErrorListener errorListener) {
        // Here params are handed to GsonRequest itself rather than appended to the URL.
        GsonRequest<T> gsonRequest = new GsonRequest<T>(method, params, url, clazz, listener, errorListener) {
            @Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return mMapHeader;
        	}
        };
    	
        gsonRequest.setTag(tag);
        add(gsonRequest);
        
        return gsonRequest;
	}

    public JsonObjectRequest JsonGetRequest(Object tag, final String url, Listener<JSONObject> listener, ErrorListener errorListener) {
    	return JsonGetRequest(tag, url, null, listener, errorListener);
    }
	
    public JsonObjectRequest JsonGetRequest(Object tag, final String url, HashMap<String, String> params, Listener<JSONObject> listener, ErrorListener errorListener) {
    	// This constructor sends a GET, with the parameters in the URL and no body.
    	JsonObjectRequest request = 
        		new JsonObjectRequest(url + getStringParamFromMap(params), listener, errorListener) {
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return mMapHeader;
        	}
        };
        
        request.setTag(tag);
        add(request);	

        return request;
    }
    
    public JsonObjectRequest JsonPostRequest(Object tag, final String url, Listener<JSONObject> listener, ErrorListener errorListener) {
    	return JsonPostRequest(tag, url, null, listener, errorListener);
    }
    
    public JsonObjectRequest JsonPostRequest(Object tag, final String url, HashMap<String, String> params, Listener<JSONObject> listener, ErrorListener errorListener) {
    	return JsonRequest(tag, url, Method.POST, params, listener, errorListener);
    }
	
    public JsonObjectRequest JsonRequest(Object tag, final String url, int method, HashMap<String, String> params, Listener<JSONObject> listener, ErrorListener errorListener) {
    	// Unlike the GET helpers, params become a JSON body: {a=1} gives {"a":"1"}, and a null map
    	// gives {}.
    	JsonObjectRequest request = 
        		new JsonObjectRequest(method, url, getJSONObjectParamFromMap(params), listener, errorListener) {
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return mMapHeader;
        	}
        };
        
        request.setTag(tag);
        add(request);	
        
        return request;
    }
    
    public GzipJsonObjectRequest GzipJsonGetRequest(Object tag, String url, Listener<JSONObject> listener, ErrorListener errorListener) {
    	return GzipJsonGetRequest(tag, url, null, listener, errorListener);
    }
	
    public GzipJsonObjectRequest GzipJsonGetRequest(Object tag, String url, HashMap<String, String> params, Listener<JSONObject> listener, ErrorListener errorListener) {
    	GzipJsonObjectRequest request = 
        		new GzipJsonObjectRequest(url + getStringParamFromMap(params), listener, errorListener) {
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return mMapHeader;
        	}
        };
        
        request.setTag(tag);
        add(request);	
        
        return request;
    }
    
    public GzipJsonObjectRequest GzipJsonPostRequest(Object tag, String url, Listener<JSONObject> listener, ErrorListener errorListener) {
    	return GzipJsonPostRequest(tag, url, null, listener, errorListener);
    }
    
    public GzipJsonObjectRequest GzipJsonPostRequest(Object tag, String url, HashMap<String, String> params, Listener<JSONObject> listener, ErrorListener errorListener) {
    	return GzipJsonRequest(tag, url, Method.POST, params, listener, errorListener);
    }
	
    public GzipJsonObjectRequest GzipJsonRequest(Object tag, String url, int method, HashMap<String, String> params, Listener<JSONObject> listener, ErrorListener errorListener) {
    	// Params become a JSON body, and the response arrives wrapped as {"code": status, "data":
    	// body}.
    	GzipJsonObjectRequest request = 
        		new GzipJsonObjectRequest(method, url, getJSONObjectParamFromMap(params), listener, errorListener) {
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return mMapHeader;
        	}
        };
        
        request.setTag(tag);
        add(request);	
                
        return request;
    }
    
	public HttpConnectManager cancel(Object tag) {
		// Cancels every queued or running request whose tag equals the given one, and returns this
		// for chaining.
		mRequestQueue.cancelAll(tag);
		
		return this;
	}
    
    public HttpConnectManager setHeader(Map<String, String> map) {
    	// The map is stored as given rather than copied, so later changes the caller makes to it
    	// show up in outgoing headers.
    	mMapHeader = map;
    	
    	return this;
    }
    
    public Map<String, String> getHeader() {
    	Map<String, String> map = null;
    	
    	// Returns a copy so callers cannot change the live headers. The result is null both when
    	// no map is set and when the map is empty.
    	if(mMapHeader != null && mMapHeader.size() != 0) {
    		map = new HashMap<String, String>();
	    	map.putAll(mMapHeader);
    	}
    	
    	return map;
    }
    
    /**
     * For example, {a=1, b=2} builds "?&a=1&b=2", and the delete below removes the "&" at index 1
     * to give "?a=1&b=2". Keys follow HashMap iteration order, and values are appended exactly as
     * stored.
     */
    public static String getStringParamFromMap(HashMap<String, String> params) {
    	StringBuilder sb = new StringBuilder("");
        
        if( params != null && params.size() > 0 ) {
        	Set<String> set = params.keySet();
        	
        	sb.append("?");
        	for ( String key : set ) {
        		sb.append("&");
        		sb.append(key);
        		sb.append("=");
        		sb.append(params.get(key));
        	}
        	sb.delete(1,2); // "&" 제거
        }
        
        return sb.toString();
    }

    public static JSONObject getJSONObjectParamFromMap(HashMap<String, String> params) {
    	try {
            // A null map is treated as empty, so the result is {} rather than null.
            if(params == null) params = new HashMap<String, String>();
            
            JSONObject jObj = new JSONObject();
            Set<String> set = params.keySet();
            
            for ( String key : set ) {
        		jObj.put(key, params.get(key));
        	}
            
            return jObj;
        } catch (Exception e) {
            // Any failure while filling the object, such as a JSONException from put, yields null
            // instead of a partial object.
            return null;
        } 
    }
}
