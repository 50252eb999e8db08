package com.solmetor.lib.proxy.common.appmgr;

import android.os.Messenger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper for global client callback registration
 * One-to-one relationship with a strictly incrementing counter for the key
 */
public final class ClientTable {

    private HashMap<Integer, Messenger> mForward;
    private HashMap<Messenger, Integer> mBackward;
    private int mClientCounter;

    public ClientTable() {
        super();

        mForward = new HashMap<Integer, Messenger>();
        mBackward = new HashMap<Messenger, Integer>();
        mClientCounter = 0;
    }

    /**
     * Keys come from a counter that only increases and are never reused. Adding the same Messenger
     * again maps it to a new key, and the earlier key is dropped from mForward.
     */
    public synchronized void addClient(final Messenger client) {
        mForward.remove(mBackward.get(client));
        mClientCounter++;
        mForward.put(mClientCounter, client);
        mBackward.put(client, mClientCounter);
    }

    /**
     * An unknown client gives a null key, and then both removes change nothing.
     */
    public synchronized void removeClient(final Messenger client) {
        Integer key = mBackward.get(client);
        mForward.remove(key);
        mBackward.remove(client);
    }

    synchronized Integer getKey(final Messenger client){
        return mBackward.get(client);
    }

    synchronized Messenger getClient(final Integer key){
        return mForward.get(key);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public synchronized Set<Messenger> clientSet(){

        Set<Messenger> mClients = new HashSet<Messenger>();
        mClients.addAll(mBackward.keySet());
        return mClients;
    }
}
