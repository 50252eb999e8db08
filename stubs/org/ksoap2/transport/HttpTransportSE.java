// Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by Maven Central): POSTs the
// envelope as SOAP 1.1 (text/xml, SOAPAction header) over the connection that the subclass gives,
// and parses the response (or the fault of an HTTP 500) back into the envelope. The stand-in has
// no default connection: the app's subclass supplies it.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class HttpTransportSE {
    protected Proxy proxy;
    protected String url;
    protected int timeout = 20000;
    protected int readTimeout = 20000;

    public HttpTransportSE(String url) {
        this(null, url);
    }

    public HttpTransportSE(Proxy proxy, String url) {
        this.proxy = proxy;
        this.url = url;
    }

    public HttpTransportSE(String url, int timeout) {
        this(null, url, timeout);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        this(proxy, url);
        this.timeout = timeout;
    }

    public HttpTransportSE(String url, int timeout, int readTimeout) {
        this(null, url, timeout, readTimeout);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout, int readTimeout) {
        this(proxy, url, timeout);
        this.readTimeout = readTimeout;
    }

    public abstract ServiceConnection getServiceConnection() throws IOException;

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer xw = factory.newSerializer();
        xw.setOutput(request, "UTF-8");
        xw.startDocument("UTF-8", null);
        envelope.write(xw);
        xw.endDocument();
        xw.flush();

        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            OutputStream os = connection.openOutputStream();
            os.write(request.toByteArray());
            os.close();

            InputStream is;
            try {
                is = connection.openInputStream();
            } catch (IOException e) {
                // A SOAP 1.1 fault comes with status 500; other errors end the call.
                is = connection.getErrorStream();
                if (is == null || connection.getResponseCode() != 500) throw e;
            }
            try {
                XmlPullParser xp = factory.newPullParser();
                xp.setInput(is, null);
                envelope.parse(xp);
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
