/*
 * Extends ksoap2's HttpTransportSE only to change the connection it uses: every constructor passes
 * straight to the superclass, and getServiceConnection lazily builds a ServiceConnectionWorkaround
 * from the inherited proxy, url and timeout, then returns that same instance on each later call.
 */
package com.torlerel.android.util;

import java.io.IOException;
import java.net.Proxy;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

public class HttpTransportWorkaround extends HttpTransportSE {
    
    /**
     * Created on first use and reused, so one transport holds one connection object.
     */
    private ServiceConnection serviceConnection;

    public HttpTransportWorkaround(String url) {
        super(url);
    }

    public HttpTransportWorkaround(Proxy proxy, String url) {
        super(proxy, url);
    }

    public HttpTransportWorkaround(String url, int timeout) {
        super(url, timeout);
    }

    public HttpTransportWorkaround(Proxy proxy, String url, int timeout) {
        super(proxy, url, timeout);
    }

    public HttpTransportWorkaround(String url, int timeout, int readTimeout) {
        super(url, timeout, readTimeout);
    }

    public HttpTransportWorkaround(Proxy proxy, String url, int timeout, int readTimeout) {
        super(proxy, url, timeout, readTimeout);
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        if (serviceConnection == null)
            serviceConnection = new ServiceConnectionWorkaround(proxy, url, timeout);
        return serviceConnection;
    }
}
