package com.solmetor.app.proxy.standalone.connection;

/**
 * Flag, to determine the result of a send operation.
 */
public enum SendResult
{
    /**
     * CompCommServiceGatsGw turns both failure values into a RecoverableException.
     */
    SEND_SUCCESS,
    SEND_FAILED,
    SEND_TIMEOUT
}
