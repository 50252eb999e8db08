package com.torlerel.rt.core;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.IMessageReceiver;
import com.torlerel.rt.core.msg.Messaging;

/**
 * Base class for giving a user component the possibility to be loaded into the {@link Runtime}
 * as a managed component.
 */
public abstract class Component implements IMessageReceiver, IAppEventSender {

    /**
     * Taken from the Runtime counter when the object is built, so an id is used up even if the
     * component is never loaded. Ids start at 1.
     */
    public final int mCompId;
    public final String mShortName;

   /**
    * Constructs a component
    * @param shortName a human readable/interpretable name of the component
    */
   public Component(String shortName) {
       mCompId = Runtime.getUnusedCompId();
       mShortName = shortName;
   }

    /**
     * Gets a unique runtime wide component id
     *
     * @return a unique runtime wide component id
     */
    public int getCompId() {
        return mCompId;
    }

    /**
     * Gets a component short name
     *
     * @return a component short name
     */
    public String getName() {
        return mShortName;
    }


    @Override
    public void sendPrivateAppEventMessage(String service, String element, String event, IFvData data, int destId, long destThreadId) { 	
        // Addressed by id, with no lookup. The sending thread's id and the destination thread's id
        // travel inside the message.
        Messaging.trigger(new ETFMessage(
                1, 0, mCompId, destId,
                Thread.currentThread().getId(), destThreadId, new AppEvent(service, element, event, data)));
    }

    @Override
    public void sendPrivateAppEventMessage(String service, String element, String event, IFvData data, String destName, long destThreadId) { 	
    	// Only ids above zero are sent. Runtime ids start at 1, so any other result drops the
    	// event silently, without an error.
    	int destId = Messaging.getCompIdByName(destName);
    	if(destId > 0) {
    		Messaging.trigger(new ETFMessage(
    				1, 0, mCompId, destId,
    				Thread.currentThread().getId(), destThreadId, new AppEvent(service, element, event, data)));
    	}
    }

    @Override
    public void sendPublicAppEventMessage(String service, String element, String event, IFvData data) { 	
        // The sender only sets the source id here; who receives it is left to the messaging
        // layer's subscriptions.
        Messaging.trigger(ETFMessage.subscribedMessage(
                mCompId, new AppEvent(service, element, event, data)));
    }

    @Override
    public void sendBroadcastAppEventMessage(String service, String element, String event, IFvData data) {
        Messaging.trigger(ETFMessage.broadcastMessage(
                mCompId, new AppEvent(service, element, event, data)));
    }

    @Override
    public void sendReplyMessage(ETFMessage msg, String service, String element, String event, IFvData data) { 	
        // Addressing is taken from the received message, so msg must be the one being answered.
        Messaging.trigger(msg.replyMessage(new AppEvent(service, element, event, data)));
    }


    /**
     * Some arbitrary code to perform when the component gets loaded into the runtime (must be synchronous!)
     */
    public void onLoad() {
    }

    /**
     * Some arbitrary code to perform when the component gets removed from the runtime (must be synchronous!)
     */
    public void onShutdown() {
    }

    /**
     * Called by the framework when a timer event for this component fires.
     *
     * @param timerId a requested timer id
     */
    @Override
    public abstract void onTimer(int timerId);

    /**
     * Called by the framework for every message delivered to this component,
     * whether triggered directly or subscribed.
     *
     * @param msg the delivered message
     */
    @Override
    public abstract void trigger(ETFMessage msg);
}
