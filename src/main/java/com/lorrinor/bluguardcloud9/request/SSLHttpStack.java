package com.lorrinor.bluguardcloud9.request;

import com.android.volley.toolbox.HurlStack;

import javax.net.ssl.SSLSocketFactory;

/**
 * Volley's HttpURLConnection stack with the socket factory that HTTPS connections use, so that the
 * server chain goes through the app's own trust manager.
 */
public class SSLHttpStack extends HurlStack {

    /**
     * HurlStack applies the factory only to https URLs, so plain http requests are unaffected.
     */
    public SSLHttpStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
    }
}
