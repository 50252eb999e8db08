package com.torlerel.rt.core.msg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Holds a {@link ConcurrentLinkedQueue} of messages.
 * Messages can be added to and removed from the FIFO queue concurrently.
 * Timers can be added concurrently.
 * If there is no message, the thread running the loop is suspended.
 * The loop can be cancelled.
 * 
 */
public class MessageLoop {
		
	private final Queue<ETFMessage> messageQueue = new ConcurrentLinkedQueue<ETFMessage>();
	private final Set<Integer> firedTimers = new HashSet<Integer>();
	private final ArrayList<Integer> timersToNotify = new ArrayList<Integer>();
	
	/**
	 * Starts with no permits. Each message, timer firing or cancel adds one and wakes run.
	 */
	private final Semaphore eventAvailable = new Semaphore(0);
	
	private volatile boolean isCanceled = false;
	
	/**
	 * Constructor.
	 */	
	public MessageLoop() {
	}
	
	/**
	 * Run the loop. This method will not terminate until the loop has been canceled
	 * or a message with ID -1 has been received.
	 * The thread running this loop will be suspended, if there is nothing to do.
	 */
	public void run() {
		// timersToNotify is used without locking, so only one thread may run this loop at a time.
		while (!isCanceled) {
			try {
				// An interrupt is ignored. The loop rechecks cancellation and continues.
				eventAvailable.acquire();
			} catch (InterruptedException e) {
			}
			if (isCanceled) break;
			
			//first notify timers, they have higher priority
			timersToNotify.clear();
			// Drained under the lock and notified outside it. Repeated firings of one timer before
			// a drain collapse into a single onTimer call.
			synchronized (firedTimers) {
				//move all timerIds from firedTimers to timersToNotify and call onTimer for each timerId
				timersToNotify.addAll(firedTimers);
				firedTimers.clear();
			}
			for (Integer timerId : timersToNotify) {
				Messaging.onTimer(timerId);			
			}			
			
			ETFMessage eventMessage = messageQueue.poll();
			// The permit may have come from a timer or from cancel only, so the queue can be
			// empty.
			if (eventMessage == null) continue;

			if (eventMessage.mMsgId == -1) {
				// Leaves isCanceled unchanged.
				return;
			}
			
			Messaging.deliverMessage(eventMessage);

		}
		
		// Reset so the same loop can be run again after a cancel.
		isCanceled = false;
	}
	
	/**
	 * Adds a message to the loop.
	 * @param message
	 */
	public void offer(ETFMessage message) {
		messageQueue.offer(message);
		eventAvailable.release();
	}
	
	/**
	 * Adds a timer event for the given timer ID.
	 * @param timerId
	 */
	public void onTimer(int timerId) {
		synchronized (firedTimers) {
			firedTimers.add(Integer.valueOf(timerId));			
		}		
		eventAvailable.release();
	}
	
	/**
	 * Cancel the loop. {@link #run()} will return.
	 */
	public synchronized void cancel() {
		if (!isCanceled) {
			isCanceled = true;
			eventAvailable.release();
		}
	}
	
}
