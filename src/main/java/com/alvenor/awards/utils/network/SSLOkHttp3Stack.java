/*
 * Implements Volley's HttpStack on top of OkHttp. The constructor builds one client, using the
 * custom socket factory when there is one, and performRequest runs each Volley request on a
 * per-request copy of that client. A request goes through header merging, a mapping of method and
 * body, and a blocking call. Then its status line, body and headers are translated into an Apache
 * BasicHttpResponse for Volley. The body is handed over as an open stream and is not read here.
 */
package com.alvenor.awards.utils.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HttpStack that sends each request through OkHttp 3, over the socket factory of
 * {@link SSLSocketFactoryManager} (default key and trust managers), and hands the reply back to Volley
 * as an Apache HttpResponse.
 */
public class SSLOkHttp3Stack implements HttpStack {

    /**
     * Shared base client; the per-request copies made from it share its connection pool and
     * dispatcher.
     */
    private final OkHttpClient mClient;

    public SSLOkHttp3Stack() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        SSLSocketFactory sslSocketFactory = SSLSocketFactoryManager.getSSLSocketFactory();
        // When the manager yields null, the builder keeps OkHttp's default TLS setup.
        if (sslSocketFactory != null) {
            // OkHttp needs the trust manager that goes with the factory; the one-argument form
            // cannot find it on every platform.
            builder.sslSocketFactory(sslSocketFactory, getDefaultTrustManager());
        }

        mClient = builder.build();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // Volley's single timeout, such as 2500 ms, is applied to connect, read and write alike;
        // newBuilder leaves mClient unchanged.
        OkHttpClient client = mClient.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder okRequestBuilder = new okhttp3.Request.Builder().url(request.getUrl());

        // Request headers are put after the additional ones, so for a duplicate name the request's
        // own value wins.
        Map<String, String> headers = new HashMap<>();
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        Map<String, String> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            headers.putAll(requestHeaders);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Null names or values are skipped; header() replaces any earlier value of the same
            // name.
            if (header.getKey() != null && header.getValue() != null) {
                okRequestBuilder.header(header.getKey(), header.getValue());
            }
        }

        // May throw AuthFailureError from getBody, which propagates to Volley.
        setConnectionParametersForRequest(okRequestBuilder, request);

        // Blocking call; network failures reach Volley as IOException.
        Response okResponse = client.newCall(okRequestBuilder.build()).execute();

        StatusLine statusLine = new BasicStatusLine(parseProtocol(okResponse.protocol()),
                okResponse.code(), okResponse.message());
        BasicHttpResponse response = new BasicHttpResponse(statusLine);

        ResponseBody body = okResponse.body();
        // The entity wraps the body stream without reading it.
        if (body != null) {
            response.setEntity(entityFromOkHttpResponse(okResponse, body));
        }

        Headers responseHeaders = okResponse.headers();
        // The indexed walk keeps repeated header names, such as several Set-Cookie lines, as
        // separate headers.
        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
            response.addHeader(new BasicHeader(responseHeaders.name(i), responseHeaders.value(i)));
        }

        return response;
    }

    @SuppressWarnings("deprecation")
    private static void setConnectionParametersForRequest(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // POST when the request has a (legacy) post body, GET otherwise.
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                // Unlike POST, DELETE goes out with no body when getBody returns null.
                byte[] deleteBody = request.getBody();
                if (deleteBody != null) {
                    builder.delete(RequestBody.create(MediaType.parse(request.getBodyContentType()), deleteBody));
                } else {
                    builder.delete();
                }
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS gets a body only when getBody returns one, because createRequestBody
                // would otherwise send an empty body.
                builder.method("OPTIONS", request.getBody() != null ? createRequestBody(request) : null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
            default:
                // Any method value outside Volley's set ends here, before any call is made.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * The request's body with its content type; an empty body when it has none (POST, PUT and PATCH
     * must carry one).
     */
    private static RequestBody createRequestBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    private static BasicHttpEntity entityFromOkHttpResponse(Response okResponse, ResponseBody body) {
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(body.byteStream());
        // contentLength is -1 when OkHttp does not know the length, as with chunked replies.
        entity.setContentLength(body.contentLength());
        // Content-Encoding is null when the header is absent.
        entity.setContentEncoding(okResponse.header("Content-Encoding"));
        MediaType contentType = body.contentType();
        if (contentType != null) {
            entity.setContentType(contentType.toString());
        }
        return entity;
    }

    @SuppressWarnings("deprecation")
    private static ProtocolVersion parseProtocol(Protocol protocol) throws IOException {
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_1_1:
                return new ProtocolVersion("HTTP", 1, 1);
            case SPDY_3:
                // SPDY_3 is deprecated in OkHttp, hence the suppression on this method.
                return new ProtocolVersion("SPDY", 3, 1);
            case HTTP_2:
            case H2_PRIOR_KNOWLEDGE:
                return new ProtocolVersion("HTTP", 2, 0);
            default:
                // A protocol this switch does not know fails the request as an IOException, like a
                // network error.
                throw new IOException("Unknown protocol " + protocol);
        }
    }

    /**
     * The platform's default X509 trust manager (the trust store the JVM or device uses), the same
     * one an SSLContext initialised with null trust managers uses.
     */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager is taken. If there is none, or the algorithm is
            // unavailable, the constructor fails with IllegalStateException.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            throw new IllegalStateException("No default X509TrustManager");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No default X509TrustManager", e);
        }
    }
}
