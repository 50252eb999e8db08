package com.torlerel.rt.core.msg;

/**
 * Subscriber for App Events.
 *
 */
public class AppEventSubscriber extends MessagingSubscriber {

    /** Subscribed for events for a complete service. */
    public static final int TYPE_SERVICE = 1;
    /** Subscribed for events for a service element. */
    public static final int TYPE_SERV_ELEM = 2;
    /** Subscribed for some service element event. */
    public static final int TYPE_SERV_ELEM_EV = 3;

    /** The service. */
    public final String mService;

    /** The element or null if not restricted to an element. */
    public final String mElement;

    /** The event or null if not restricted to an event. */
    public final String mEvent;

    /** One of the TYPE_... constants. */
    public final int mType;

    /**
     * Constructor for a subscriber for all App Events of a service.
     */
    public AppEventSubscriber(String service, int destCompId, long destThreadId) {
        super(destCompId, destThreadId);
        mService = service;
        mElement = null;
        mEvent = null;
        mType = TYPE_SERVICE;
    }

    /**
     * Constructor for a subscriber for all App Events of a service element.
     */
    public AppEventSubscriber(String service, String element, int destCompId, long destThreadId) {
        super(destCompId, destThreadId);
        mService = service;
        mElement = element;
        mEvent = null;
        // getType gives TYPE_SERVICE here when element is null, so this constructor does not
        // always produce TYPE_SERV_ELEM.
        mType = getType(mService, mElement, null);
    }

    /**
     * Constructor for a subscriber for an App Event of a service element.
     */
    public AppEventSubscriber(String service, String element, String event, int destCompId, long destThreadId) {
        super(destCompId, destThreadId);
        mService = service;
        mElement = element;
        mEvent = event;
        // The type follows from which arguments are null: both null gives TYPE_SERVICE, only event
        // null gives TYPE_SERV_ELEM, otherwise TYPE_SERV_ELEM_EV.
        mType = getType(mService, mElement, mEvent);
    }

    @Override
    public boolean equals(Object obj) {
        // The base class comparison must match before any App Event field is compared.
        if (!super.equals(obj)) return false;
        final AppEventSubscriber compare;
        if (obj instanceof AppEventSubscriber) {
            compare = (AppEventSubscriber)obj;
        }
        else {
            return false;
        }
        // Subscribers of different types are never equal, and each type compares only the fields
        // it restricts.
        if (mType != compare.mType) return false;

        if (mType == TYPE_SERVICE) {
            return mService.equals(compare.mService);
        }
        else if (mType == TYPE_SERV_ELEM) {
            return (mService.equals(compare.mService) && mElement.equals(compare.mElement));
        }
        else if (mType == TYPE_SERV_ELEM_EV) {
            return (mService.equals(compare.mService) && mElement.equals(compare.mElement) && mEvent.equals(compare.mEvent));
        }
        else {
            return false;
        }
    }

    /**
     * Element null and event null gives 1, event null alone gives 2, anything else gives 3.
     */
    private int getType(String service, String element, String event) {
        if ((element == null) && (event == null)) return TYPE_SERVICE;
        if (event == null) return TYPE_SERV_ELEM;
        return TYPE_SERV_ELEM_EV;
    }

}
