package com.api.network;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A DELETE request that can carry a body, which HttpClient's HttpDelete cannot.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public HttpDeleteWithBody(String url) {
        // URI.create throws IllegalArgumentException for a malformed url, before any request
        // exists.
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
