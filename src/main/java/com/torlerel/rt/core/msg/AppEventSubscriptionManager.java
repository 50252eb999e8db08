package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.event.AppEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages App Event subscriptions.
 *
 */
public class AppEventSubscriptionManager implements ISubscriptionManager {

    /*
     * The subscriptions are categorized by type (for example type == 2, indicates that
     * the subscriber is interested in all events for the subscribed service element)
     * and stored in one of these maps, depending on their type (explained below).
     * These maps are not guaranteed to be synchronized!
    */
    /** Maps from {message.mService} --> {subscribers}. For subscribers of type 1 (all App Events for a service). */
    private final Map<String, Set<AppEventSubscriber>> serviceMap = new HashMap<String, Set<AppEventSubscriber>>();
    /** Maps from {service.mService}{service.mElement} --> {subscribers}. For subscribers of type 2 (all App Events for a service element). */
    private final Map<String, Set<AppEventSubscriber>> serviceElementMap = new HashMap<String, Set<AppEventSubscriber>>();
    /** Maps from {service.mService}{service.mElement}{service.mEvent} --> {subscribers}. For subscribers of type 3 (all App Events for a service element event). */
    private final Map<String, Set<AppEventSubscriber>> serviceElementEventMap = new HashMap<String, Set<AppEventSubscriber>>();

    /** Builds a map key in which each part is prefixed by its length, so distinct parts give distinct keys. */
    private static String key(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            String s = String.valueOf(p);
            sb.append(s.length()).append(':').append(s);
        }
        return sb.toString();
    }


    /**
     * Other MessagingSubscriber types cause a ClassCastException. A subscriber whose type matches
     * none of the three constants is not stored. The set keeps equal subscribers only once.
     */
    public synchronized void addSubscriber(MessagingSubscriber subscriber) {
        AppEventSubscriber sub = (AppEventSubscriber)subscriber;
        if (sub.mType == AppEventSubscriber.TYPE_SERVICE) {
            String service = sub.mService;
            Set<AppEventSubscriber> set = serviceMap.get(service);
            if (set == null) {
                set = new HashSet<AppEventSubscriber>();
                serviceMap.put(service, set);
            }
            set.add(sub);
        }
        else if (sub.mType == AppEventSubscriber.TYPE_SERV_ELEM) {
            // The key prefixes each part with its length, so service "ab" with element "c"
            // and service "a" with element "bc" get different keys.
            String serviceElement = key(sub.mService, sub.mElement);
            Set<AppEventSubscriber> set = serviceElementMap.get(serviceElement);
            if (set == null) {
                set = new HashSet<AppEventSubscriber>();
                serviceElementMap.put(serviceElement, set);
            }
            set.add(sub);
        }
        else if (sub.mType == AppEventSubscriber.TYPE_SERV_ELEM_EV) {
            // Same length-prefixed key as above, now over three parts; getSubscribers must
            // build its keys the same way.
            String serviceElementEvent = key(sub.mService, sub.mElement, sub.mEvent);
            Set<AppEventSubscriber> set = serviceElementEventMap.get(serviceElementEvent);
            if (set == null) {
                set = new HashSet<AppEventSubscriber>();
                serviceElementEventMap.put(serviceElementEvent, set);
            }
            set.add(sub);
        }
    }

    /**
     * Removal matches by equals on the set for the subscriber's key. A set that becomes empty
     * stays in its map.
     */
    public synchronized void removeSubscriber(MessagingSubscriber subscriber) {
        AppEventSubscriber sub = (AppEventSubscriber)subscriber;
        if (sub.mType == AppEventSubscriber.TYPE_SERVICE) {
            String service = sub.mService;
            Set<AppEventSubscriber> set = serviceMap.get(service);
            if (set != null) {
                set.remove(sub);
            }
        }
        else if (sub.mType == AppEventSubscriber.TYPE_SERV_ELEM) {
            String serviceElement = key(sub.mService, sub.mElement);
            Set<AppEventSubscriber> set = serviceElementMap.get(serviceElement);
            if (set != null) {
                set.remove(sub);
            }
        }
        else if (sub.mType == AppEventSubscriber.TYPE_SERV_ELEM_EV) {
            String serviceElementEvent = key(sub.mService, sub.mElement, sub.mEvent);
            Set<AppEventSubscriber> set = serviceElementEventMap.get(serviceElementEvent);
            if (set != null) {
                set.remove(sub);
            }
        }
    }

    /**
     * Removes by destination component across all three maps, whatever the subscription type.
     */
    public synchronized void removeSubscriber(int destCompId) {
        //remove all Subscribers with the destCompId from the three maps
        removeCompIdFromMap(destCompId, serviceMap);
        removeCompIdFromMap(destCompId, serviceElementMap);
        removeCompIdFromMap(destCompId, serviceElementEventMap);
    }

    /**
     * The iterator's remove is used to delete while iterating the set. Emptied sets are left in
     * the map.
     */
    private void removeCompIdFromMap(int destCompId, Map<String, Set<AppEventSubscriber>> map) {
        for (Set<AppEventSubscriber> set : map.values()) {
            Iterator<AppEventSubscriber> setIt = set.iterator();
            while (setIt.hasNext()) {
                if (setIt.next().mDestCompId ==  destCompId) setIt.remove();
            }
        }
    }

    /**
     * Returns an empty array, never null, when there is no message, no payload, or a payload that
     * is not an AppEvent.
     */
    public synchronized MessagingSubscriber[] getSubscribers(ETFMessage message) {
        if ((message == null) || (message.getPayload() == null) || !(message.getPayload() instanceof AppEvent)) {
            return new MessagingSubscriber[0];
        }

        AppEvent ev = (AppEvent)message.getPayload();
        List<AppEventSubscriber> result = new ArrayList<AppEventSubscriber>();

        //check wildcard service subscribers
        Set<AppEventSubscriber> serviceWildcardSubscribers = serviceMap.get("*");
        // Subscribers to service "*" receive every AppEvent.
        if (serviceWildcardSubscribers != null) result.addAll(serviceWildcardSubscribers);

        //check service subscribers
        String service = ev.mService;
        Set<AppEventSubscriber> serviceSubscribers = serviceMap.get(service);
        // The result is a list, so a subscriber found under several keys appears once per match.
        // An event whose service is "*" adds the wildcard set twice.
        if (serviceSubscribers != null) result.addAll(serviceSubscribers);

        //check service element subscribers
        String serviceElement = key(ev.mService, ev.mElement);
        // The key must be built exactly like the one in addSubscriber.
        Set<AppEventSubscriber> serviceElementSubscribers = serviceElementMap.get(serviceElement);
        if (serviceElementSubscribers != null) result.addAll(serviceElementSubscribers);

        //check service element event subscribers
        String serviceElementEvent = key(ev.mService, ev.mElement, ev.mEvent);
        Set<AppEventSubscriber> serviceElementEventSubscribers = serviceElementEventMap.get(serviceElementEvent);
        if (serviceElementEventSubscribers != null) result.addAll(serviceElementEventSubscribers);

        // Returns a copy, so callers can iterate without holding this manager's lock.
        return result.toArray(new MessagingSubscriber[0]);
    }

}
