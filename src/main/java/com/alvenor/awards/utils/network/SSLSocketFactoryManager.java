package com.alvenor.awards.utils.network;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryManager {

    /**
     * Builds a socket factory from an "SSL" context with the default key and trust managers, or
     * returns null if that fails.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory ssf = null;

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Default trust managers, so server certificates are verified
            sc.init(null, null, new SecureRandom());
            ssf = sc.getSocketFactory();
        } catch (Exception e) {
            // No factory available; callers get null
        }

        return ssf;
    }

}
