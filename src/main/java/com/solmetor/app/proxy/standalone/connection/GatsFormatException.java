package com.solmetor.app.proxy.standalone.connection;

/**
 * Exception, der geschmissen wird, wenn eine falsche Gats-Nachricht erkannt wird.
 */
class GatsFormatException extends Exception
{
    /**
     * Fixed message; no cause or further details are carried.
     */
    GatsFormatException()
    {
        super("Gats Formatfehler!");
    }
}
