/*
 * Implements ServiceConnection on top of one HttpURLConnection, opened lazily. Every setter and
 * stream call goes through connection(), which opens and configures the connection on first use.
 * disconnect() closes it and clears the field, so the next request's first call opens a fresh one.
 */
package com.torlerel.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.ksoap2.transport.ServiceConnection;

/**
 * ServiceConnection over HttpURLConnection. HttpTransportWorkaround keeps one instance for all its
 * calls, so each request opens a new HttpURLConnection and disconnect() drops it.
 */
public class ServiceConnectionWorkaround implements ServiceConnection {

    private final Proxy proxy;
    private final URL url;
    private final int timeout;
    private HttpURLConnection connection;

    public ServiceConnectionWorkaround(Proxy proxy, String url, int timeout) throws IOException {
        this.proxy = proxy;
        // new URL throws MalformedURLException, a subclass of IOException, for a bad address.
        this.url = new URL(url);
        this.timeout = timeout;
    }

    private HttpURLConnection connection() throws IOException {
        if (connection == null) {
            // With a null proxy the system's default proxy selection applies.
            connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            // The same value in milliseconds applies to both connecting and reading;
            // HttpURLConnection treats 0 as no timeout.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
        }
        return connection;
    }

    @Override
    public void setRequestProperty(String key, String value) throws IOException {
        connection().setRequestProperty(key, value);
    }

    @Override
    public void setRequestMethod(String method) throws IOException {
        connection().setRequestMethod(method);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connection().getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connection().getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Does not open a connection just to report that there is no error stream.
        return connection == null ? null : connection.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection().getResponseCode();
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            // Clearing the field makes the next call through connection() open a new connection,
            // not reuse a closed one.
            connection = null;
        }
    }
}
