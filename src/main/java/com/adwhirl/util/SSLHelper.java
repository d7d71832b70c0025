/*
 * Gives the platform's default TLS context; a missing default algorithm turns into an unchecked
 * IllegalStateException.
 */
package com.adwhirl.util;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SSLHelper {

    /**
     * The platform's default TLS context (default trust store, see javax.net.ssl.trustStore).
     */
    public static SSLContext getSSLContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("no default SSLContext", e);
        }
    }
}
