/*
 * Base type for a request: it holds the URL, method, headers and timeout, and leaves response and
 * error handling to subclasses, which may also override body, encoding and parsing.
 */
package com.rallabex.maps.service;

import java.util.HashMap;
import java.util.Map;

public abstract class NetworkRequest {

    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
    private Method mMethod = Method.GET;
    private Map<String, String> mHeaders = new HashMap<String, String>();
    private final String mUrl;
    /**
     * Defaults to 5000 ms and has no setter, so a subclass can change it only by overriding
     * getTimeoutMs.
     */
    private int mTimeoutMs = 5000;

    public NetworkRequest(String url) {
        this.mUrl = url;
    }

    public enum Method {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH
    }

    public NetworkResponse parseNetworkResponse(NetworkResponse response) {
        return response;
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public int getTimeoutMs() {
        return mTimeoutMs;
    }

    public Method getMethod() {
        return mMethod;
    }

    public String getBodyContentType() {
        // The charset comes from getParamsEncoding, so with the default this gives
        // "application/x-www-form-urlencoded; charset=UTF-8".
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    public byte[] getBody() {
        return new byte[0];
    }

    protected String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    public void setHeader(String header, String value) {
        // A repeated header name replaces the earlier value.
        mHeaders.put(header, value);
    }

    protected abstract void onResponse(NetworkResponse response);

    public abstract void onError(String error);
}
