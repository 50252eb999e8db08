package com.torlerel.rt.core;

import com.torlerel.rt.core.msg.Messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
    /**
     * Pre-incremented, so the first id is 1. Ids are never reused, and shutdown does not reset the
     * counter.
     */
    private static int compIdCounter = 0;
    private static boolean isInitialized = false;
    private static Map<String, Component> loadedComponents = null;

    public static synchronized int getUnusedCompId() {
        return ++compIdCounter;
    }


    public static void init() {
        // A second init without shutdown throws. The state also counts as initialized only while
        // Messaging is up.
        if(isInitialized()) {
            throw new IllegalStateException();
        }
        loadedComponents = new ConcurrentHashMap<String, Component>();
        Messaging.init();

        isInitialized = true;
    }

    public static void shutdown() {
        if(!isInitialized()) {
            throw new IllegalStateException();
        }

        // Unload removes entries while this loop runs. ConcurrentHashMap iterators tolerate that
        // and do not throw.
        for(Component comp : loadedComponents.values()) {
            Runtime.unload(comp);
        }

        Messaging.shutdown();

        isInitialized = false;
        loadedComponents = null;
    }

    public static boolean isInitialized() {
        return isInitialized && Messaging.isInitialized();
    }


    /**
     * Loads a component (module) to the runtime.
     *
     * @param comp the component to load; its short name must be unique across the runtime instance
     * @throws IllegalArgumentException when short name is already in use!
     * @throws IllegalStateException when runtime not initialized or the component could not be registered for messaging
     *
     * @see Messaging#register
     */
    public static void load(Component comp) {

        if(!isInitialized()) {
            throw new IllegalStateException();
        }

        // The lock makes the duplicate check and the put one step, so two concurrent loads with
        // the same name cannot both succeed.
        synchronized(loadedComponents) {
            if(loadedComponents.containsKey(comp.mShortName)) {
                throw new IllegalArgumentException("duplicate component short name");
            }

            loadedComponents.put(comp.mShortName, comp);
        }

        try {
            Messaging.register(comp);
        } catch(IllegalStateException ex) {
            // Roll back the name so it can be loaded again after a failed registration.
            loadedComponents.remove(comp.mShortName);
            throw ex;
        }

        // onLoad runs only once the component is both listed and registered.
        comp.onLoad();
    }

    /**
     * Unloads a component from the runtime.
     *
     * @param comp the component to unload
     */
    public static void unload(Component comp) {
        // Remove returns null for an unknown or already unloaded name, which makes a repeated
        // unload a no-op. onShutdown runs while the component is still registered for messaging.
        Component target = loadedComponents.remove(comp.mShortName);
        if(target != null) {
        	target.onShutdown();
        	Messaging.unregister(target);
        }
    }


    /**
     * Gets a component by its unique runtime name
     *
     * @return the loaded component, or null if none is loaded under that name
     */
    public static Component getComponent(String shortName) {
        // A local copy keeps a concurrent shutdown, which nulls the field, from causing a failure
        // between the check and the get.
        Map<String, Component> components = loadedComponents;
        if(components == null) return null;
        return components.get(shortName);
    }

}
