// Stand-in for the Zebra printer SDK's ConnectionException (the SDK is not served by Maven
// Central): a failed open, write or close of a printer connection.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
