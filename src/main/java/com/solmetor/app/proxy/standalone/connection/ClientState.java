/*
 * Lists the states a client connection can report to its manager.
 */
package com.solmetor.app.proxy.standalone.connection;

public enum ClientState {
    SENDING,
    IDLE,
    RECEIVING,
    CLOSING,
    CLOSED
}
