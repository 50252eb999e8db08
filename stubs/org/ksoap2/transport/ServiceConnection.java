// Stand-in for ksoap2's ServiceConnection (ksoap2 is not served by Maven Central): the HTTP
// connection HttpTransportSE sends one request over. Only the members the transport calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceConnection {
    void setRequestProperty(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    InputStream getErrorStream();

    int getResponseCode() throws IOException;

    void disconnect() throws IOException;
}
