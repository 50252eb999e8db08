package com.torlerel.rt.core.msg;

/**
 * Interface for a component for managing some kind of subscriptions.
 * 
 */
public interface ISubscriptionManager {
	
	/**
	 * Add a subscriber.
	 * @param newSubscriber the subscriber to add
	 */
	public void addSubscriber(MessagingSubscriber newSubscriber);
	
	/**
	 * Remove a subscriber.
	 * @param subscriber the subscriber to remove
	 */
	public void removeSubscriber(MessagingSubscriber subscriber);
	
	/**
	 * Remove all subscribers of a component.
	 * @param compId the destination component ID of the subscribers to remove
	 */
	public void removeSubscriber(int compId);

	/**
	 * @param message the message
	 * @return subscribers for the given message.
	 */
	public MessagingSubscriber[] getSubscribers(ETFMessage message);
	
}
