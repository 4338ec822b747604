/*
 * Volley JSON request whose parser handles gzip-compressed bodies and always hands the listener a
 * wrapper of the form {"code": status, "data": body}. parseNetworkResponse chooses between
 * decompressing and plain charset decoding from the Content-Encoding header. It then parses the
 * text as a JSON object or, failing that, as an array. Decoding and JSON failures come back as a
 * Volley ParseError rather than a success. The class is abstract, so callers supply an anonymous
 * subclass, as HttpConnectManager does to add headers.
 */
package com.alvenor.awards.utils.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for retrieving a {@link org.json.JSONObject} response body at a given URL.
 *
 */
public abstract class GzipJsonObjectRequest extends JsonObjectRequest {

	/**
	 * Super constructor
	 */
	public GzipJsonObjectRequest(int method, String url, String jsonRequest,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// The constructors only pass through to JsonObjectRequest; the String-body form sends its
		// text as given.
		super(method, url, jsonRequest, listener, errorListener);
	}

	/**
	 * Super constructor
	 */
	public GzipJsonObjectRequest(String url, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	/**
	 * Super constructor
	 */
	public GzipJsonObjectRequest(int method, String url, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	/**
	 * Super constructor
	 */
	public GzipJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	/**
	 * Super constructor
	 */
	public GzipJsonObjectRequest(String url, JSONObject jsonRequest,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// A missing header selects the plain-text branch below.
			String encoding = response.headers.get("Content-Encoding");
			
			String jsonString = null;

	        if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
        		// Lines are joined without separators, so line breaks in the decompressed text are
        		// dropped. The reader decodes with the platform default charset.
        		GZIPInputStream gzStream = new GZIPInputStream( new ByteArrayInputStream(response.data) );

		    	InputStreamReader isr = new InputStreamReader(gzStream);
		    	BufferedReader reader = new BufferedReader(isr);
		    	String line = "";
        		StringBuilder sb = new StringBuilder("");
		    	
		    	while((line = reader.readLine()) != null) {
		    		sb.append(line);
		    	}
		        
		    	isr.close();
		    	reader.close();
		    	gzStream.close();
		    	
		        jsonString = sb.toString();
	        } else {
	        	// Uses the charset from the Content-Type header, and falls back to
	        	// PROTOCOL_CHARSET when none is given.
	        	jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
	        }
	        
	        // An empty body becomes an empty object, so data is {} rather than a parse error.
	        if( jsonString == null || "".equals(jsonString) ) jsonString = "{}";
	        
	        JSONObject wrapper = new JSONObject();
	        // The HTTP status is kept next to the body because the listener receives only this
	        // wrapper.
	        wrapper.put("code", response.statusCode);
	        
	        try{
		        	// Tries an object first. If that throws, the text is retried as an array, and
		        	// if that also fails, the JSONException becomes a ParseError.
		        	wrapper.put("data", new JSONObject(jsonString));
	        }catch(Exception e) {
	        	wrapper.put("data", new JSONArray(jsonString));
	        }

	        return Response.success(wrapper,
	                HttpHeaderParser.parseCacheHeaders(response));
        } catch (final UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (final JSONException je) {
            return Response.error(new ParseError(je));
        } catch (final IOException ie) {
            return Response.error(new ParseError(ie));
        }
	}
	
}
