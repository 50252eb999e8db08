/*
 * Snapshot of service counters, serialized with a fixed version id.
 */
package eu.ralvara.proxy.library.service;

import java.io.Serializable;

public class Stats implements Serializable {

    private static final long serialVersionUID = 9L;
    public int numClients;
}
