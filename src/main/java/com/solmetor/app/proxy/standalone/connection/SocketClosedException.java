package com.solmetor.app.proxy.standalone.connection;

/**
 * Exception, der geschmissen wird, wenn der Socket unerwartet geschlossen wird.
 */
class SocketClosedException extends Exception
{
    /**
     * Fixed message; no cause or further details are carried.
     */
    SocketClosedException()
    {
        super("socket closed external!");
    }
}
