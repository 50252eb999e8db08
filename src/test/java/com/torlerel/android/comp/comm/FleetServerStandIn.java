/*
 * Runs an HTTP server on a free loopback port that answers SOAP 1.1 calls for tests. The handler
 * parses the request namespace-aware and takes the first element inside the envelope Body as the
 * call. It wraps the Answer's text in a Response and Result element in the call's namespace. Any
 * exception while parsing or answering becomes a fault with status 500, and reply adds the
 * envelope in both cases. A test constructs the server, which starts it, calls url to get an
 * address, and calls stop when done.
 */
package com.torlerel.android.comp.comm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Test-side stand-in for the fleet server's SOAP 1.1 endpoint, on loopback: parses each request,
 * records its SOAPAction, and answers the called method through the given Answer from its
 * parameters; an Answer that throws becomes a SOAP fault with status 500.
 */
class FleetServerStandIn {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    interface Answer {
        /** The inner XML of the method's Result element. */
        String answer(Element call) throws Exception;
    }

    private final HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile; holds
     * the SOAPAction header of the latest request.
     */
    volatile String lastAction;

    FleetServerStandIn(Answer answer) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before parsing, so a request that ends in a fault still leaves its action
            // here.
            lastAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                        .getElementsByTagNameNS(ENV, "Body").item(0);
                Node call = body.getFirstChild();
                while (call.getNodeType() != Node.ELEMENT_NODE) call = call.getNextSibling();
                String m = call.getLocalName();
                String result = answer.answer((Element) call);
                // For method m the body is <mResponse
                // xmlns=ns><mResult>result</mResult></mResponse>, with result pasted in as raw
                // XML.
                reply(exchange, 200, "<" + m + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + m
                        + "Result>" + result + "</" + m + "Result></" + m + "Response>");
            } catch (Exception e) {
                reply(exchange, 500, "<s:Fault><faultcode>s:Server</faultcode><faultstring>" + e.getMessage()
                        + "</faultstring></s:Fault>");
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + body + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The length is sent with the headers before the body is written, which is why the whole
        // envelope is built into bytes first.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    String url(String path) {
        // Reads the port actually bound, since the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of zero stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
