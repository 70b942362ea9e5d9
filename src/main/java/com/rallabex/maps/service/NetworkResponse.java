package com.rallabex.maps.service;

import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the status, headers and body bytes of one response; the read buffer is reused for every
 * copy.
 */
public class NetworkResponse {
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private final int mResponseCode;
    private final String mResponseMessage;
    private final byte[] mBuffer = new byte[IO_BUFFER_SIZE];

    private Map<String, String> mHeaders = new HashMap<String, String>();
    private String mContentType;
    private String mContentEncoding;
    private byte[] mData;
    private int mContentLength;


    public NetworkResponse(int responseCode, String responseMessage) {
        this.mResponseCode = responseCode;
        this.mResponseMessage = responseMessage;
    }

    /**
     * Decodes with the platform default charset. If setContent was never called, mData is null and
     * this throws.
     */
    public String getBody() {
        return new String(mData);
    }

    public int getStatusCode() {
        return mResponseCode;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * Reads the whole stream into memory. An IOException is passed on, so a truncated body is
     * never kept as the content.
     */
    public void setContent(InputStream input) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        ByteArrayOutputStream dataStream = null;

        try {
            in = new BufferedInputStream(input, IO_BUFFER_SIZE);
            dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The buffered output must be flushed before closing, otherwise up to 8 KB of trailing
            // data would stay out of dataStream.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // dataStream is always non-null here, because creating the ByteArrayOutputStream cannot
        // throw.
        this.mData = dataStream.toByteArray();
    }

    /**
     * Copy the content of the input stream into the output stream, using a
     * temporary byte array buffer whose size is defined by
     * {@link #IO_BUFFER_SIZE}.
     *
     * @param in  The input stream to copy from.
     * @param out The output stream to copy to.
     * @throws IOException If any error occurs during the copy.
     */
    private void copy(@NonNull InputStream in, @NonNull OutputStream out)
            throws IOException {
        int read = 0;
        while ((read = in.read(mBuffer)) != -1) {
            out.write(mBuffer, 0, read);
        }
    }

    public void setContentLength(int contentLength) {
        mContentLength = contentLength;
    }

    public void setContentEncoding(String contentEncoding) {
        mContentEncoding = contentEncoding;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }
}
