package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.Trace;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Messaging feature of Torlerel Framework.
 *
 * Access to the shared state is guarded by a read/write lock.
 */
public class Messaging {

	public static final String TAG = "Messaging";

	// special IDs of this component
	public final static int ETF_MSGING_ID_ETF_BROADCAST = 0x00000000;
	/**
	 * Reserved destination component IDs: 0 (broadcast) reaches every registered receiver except
	 * the sender, and 0xFFFF goes to the subscribers of the message ID. Component IDs should avoid
	 * both.
	 */
	public final static int ETF_MSGING_ID_ETF_SUBSCRIBE = 0x0000FFFF;
	/**
	 * This is a message ID, not a component ID; shutdown() sends it to the framework thread.
	 */
	public final static int ETF_MSGING_ID_SHUTDOWN = -1;

	// task ID of messaging framework component
	public final static long ETF_MSGING_ETFTASKID = 0;

	// timer IDs
	public final static int ETF_TIMER_ID = 1;

	// registries for all components
	private static Map<Integer, IMessageReceiver> messageReceiversById;
	private static Map<String, IMessageReceiver> messageReceiversByName;
	/**
	 * Keyed by Java thread ID; trigger() routes messages by this key.
	 */
	private static Map<Long, MessageLoop> messageLoops;
	private static Map<Long, MessagingThread> messagingThreads;
	private static Map<Integer, ISubscriptionManager> subscriptionManagers;
	private static MessageLoop messageLoop;
	// read/write lock for concurrency control
	private static final ReadWriteLock rwLockMessaging = new ReentrantReadWriteLock();

	// framework related
	private static volatile boolean isInitialized  = false;
	private static Thread frwkThread = null;
	private static ScheduledThreadPoolExecutor timer = null;
	/**
	 * setTimer pre-increments this, so the timer IDs it hands out start at 2. ID 1 stays with the
	 * framework's one-second timer.
	 */
	private static int timerIdCounter = ETF_TIMER_ID;
	private static Map<Integer, ScheduledFuture<?>> timerTasks = null;

	/**
	 * Called by the framework to initialize its Messaging functionality.
	 */
	public static void init() throws IllegalStateException {
		// Only the read lock is taken here and in the register calls. Writes under it rely on the
		// maps being ConcurrentHashMap; only shutdownInternal() takes the write lock.
		rwLockMessaging.readLock().lock();
		try {
			// A second init without a shutdown in between throws.
			if (isInitialized)
				throw new IllegalStateException();
			// The caller becomes the framework thread. Its loop is registered under its thread ID,
			// so messages addressed to that ID land in messageLoop.
			frwkThread = Thread.currentThread();
			messageReceiversById = new ConcurrentHashMap<Integer, IMessageReceiver>();
			messageReceiversByName = new ConcurrentHashMap<String, IMessageReceiver>();
			messageLoops = new ConcurrentHashMap<Long, MessageLoop>();
			messagingThreads = new ConcurrentHashMap<Long, MessagingThread>();
			subscriptionManagers = new ConcurrentHashMap<Integer, ISubscriptionManager>();
			messageLoop = new MessageLoop();
			messageLoops.put(frwkThread.getId(), messageLoop);
			timerTasks = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();
			// A single timer thread, so all ticks, framework and user timers alike, run one after
			// another.
			timer = new ScheduledThreadPoolExecutor(1);
			timer.setMaximumPoolSize(1);
			// Set last, so isInitialized() reports true only once every registry exists.
			isInitialized = true;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Check whether the messaging functionality has been initialized and has not
	 * yet shutdown.
	 */
	public static boolean isInitialized() {
		rwLockMessaging.readLock().lock();
		try {
			return isInitialized;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Called by main framework thread to start the blocking framework message loop.
	 */
	public static void start() throws IllegalStateException {
		// Checked without the lock. start() blocks the calling thread until the framework loop
		// returns.
		if (!isInitialized)
			throw new IllegalStateException();
		// Framework tick: timer ID 1 goes to the framework loop every 1000 ms, with the first tick
		// at once.
		timer.scheduleAtFixedRate(new FrwkTimerTask(ETF_TIMER_ID, frwkThread.getId()), 0, 1000, TimeUnit.MILLISECONDS);
		messageLoop.run();
		// Teardown runs here, on the framework thread, once the loop has ended.
		shutdownInternal();
	}

	/**
	 * Called by the framework to gracefully shutdown the messaging infrastructure.
	 */
	public static void shutdown() throws IllegalStateException {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			// Posted as a message rather than torn down here; the teardown happens in start() when
			// the framework loop returns.
			ETFMessage msg = new ETFMessage(Messaging.ETF_MSGING_ID_SHUTDOWN, 0, 0, 0, 0,
					frwkThread.getId(), null);
			trigger(msg);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Do the internals of the shutdown
	 */
	private static void shutdownInternal() throws IllegalStateException {
		// The write lock waits for every read-locked call in progress and keeps new ones out while
		// the registries are cleared. Afterwards they all see isInitialized false.
		rwLockMessaging.writeLock().lock();
		try {
			// signal all messaging threads to cancel.
			for (MessagingThread mt: messagingThreads.values()) {
				// cancel only signals; the threads end on their own and are joined below.
				mt.cancel();
			}
			// messagingThreads is not cleared, because the join loop below still iterates it.
			isInitialized = false;
			timer.shutdownNow();
			timer = null;
			messageReceiversById = null;
			messageReceiversByName = null;
			messageLoops = null;
			subscriptionManagers = null;
			messageLoop = null;
			timerTasks = null;
		} finally {
			rwLockMessaging.writeLock().unlock();
		}
		// Join all messaging threads
		for (MessagingThread mt: messagingThreads.values()) {
			boolean done = false;
			while (!done) {
				try {
					// An interrupt does not end the wait. The join is retried until the thread has
					// ended, and the interrupt status is not kept.
					mt.join();
					done = true;
				} catch (InterruptedException e) {
					// ignore, but try again
				}
			}
		}
	}

	public static Thread getFrwkThread() {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			return frwkThread;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Returns -1 when no receiver has this name.
	 */
	public static int getCompIdByName(String name) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			IMessageReceiver cr = messageReceiversByName.get(name);
			if (cr != null)
				return cr.getCompId();
			else
				return -1;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Registers a receiver with the message forwarder.
	 */
	public static void register(IMessageReceiver rcv) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			// A null receiver is ignored. A receiver with an ID or name already in use replaces
			// the earlier entry in that map.
			if (rcv != null) {
				messageReceiversById.put(rcv.getCompId(), rcv);
				messageReceiversByName.put(rcv.getName(), rcv);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Unregisters a receiver from the message forwarder. Also removes all its
	 * subscriptions.
	 */
	public static void unregister(IMessageReceiver rcv) {
		rwLockMessaging.readLock().lock();
		try {
			// The unregister and remove calls return quietly when messaging is down, because
			// messaging threads call them during shutdown.
			if (!isInitialized)
				return;
			if (rcv != null) {
				messageReceiversById.remove(rcv.getCompId());
				messageReceiversByName.remove(rcv.getName());
				// remove receiver from all subscriptions
				for (ISubscriptionManager sman : subscriptionManagers.values()) {
					// Drops the receiver from every subscription manager, whatever messages it
					// subscribed to.
					sman.removeSubscriber(rcv.getCompId());
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Register message loop for a messaging thread.
	 */
	public static void registerMessageLoop(long threadId, MessageLoop messageLoop) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			if (messageLoop != null) {
				messageLoops.put(threadId, messageLoop);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Unregister message loop for a messaging thread.
	 */
	public static void unregisterMessageLoop(long threadId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				return;
			messageLoops.remove(threadId);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Register a messaging thread for global Frwk operation.
	 */
	public static void registerMessagingThread(long threadId, MessagingThread thread) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			if (thread != null) {
				messagingThreads.put(threadId, thread);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}

	}

	/**
	 * Unregister a messaging thread from global Frwk operation.
	 */
	public static void unregisterMessagingThread(long threadId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				return;
			messagingThreads.remove(threadId);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Register a subscription for the given message type.
	 */
	public static void registerSubscription(int msgId, ISubscriptionManager sman) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			if (sman != null) {
				// One manager per message ID; a later registration replaces the earlier one.
				subscriptionManagers.put(msgId, sman);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * unregister a subscription for the given message type.
	 */
	public static void unregisterSubscription(int msgId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				return;
			subscriptionManagers.remove(msgId);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Add a subscriber to the given subscription.
	 */
	public static void addSubscriber(int msgId, MessagingSubscriber subscriber) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			if (subscriber != null) {
				ISubscriptionManager sman = subscriptionManagers.get(msgId);
				// Without a manager for msgId the subscriber is dropped silently, so
				// registerSubscription must come first.
				if (sman != null) {
					sman.addSubscriber(subscriber);
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Remove a subscriber from the given subscription.
	 */
	public static void removeSubscriber(int msgId, MessagingSubscriber subscriber) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				return;
			if (subscriber != null) {
				ISubscriptionManager sman = subscriptionManagers.get(msgId);
				if (sman != null) {
					sman.removeSubscriber(subscriber);
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Starts a repeating timer for the loop of threadId and returns its ID. The first tick fires
	 * at once, then one every period milliseconds. scheduleAtFixedRate rejects a period of zero or
	 * less.
	 */
	public static int setTimer(long threadId, long period) {
		int assignedTimerId;
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			synchronized (Messaging.class) {
				assignedTimerId = ++timerIdCounter;
			}
			FrwkTimerTask task = new FrwkTimerTask(assignedTimerId, threadId);
			ScheduledFuture<?> future = timer.scheduleAtFixedRate(task,0,period, TimeUnit.MILLISECONDS);
			timerTasks.put(assignedTimerId, future);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
		return assignedTimerId;
	}

	/**
	 * cancel(false) lets a tick already running finish. Unknown IDs are ignored, and the entry
	 * stays in timerTasks.
	 */
	public static void killTimer(int timerId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			ScheduledFuture<?> future = timerTasks.get(timerId);
			if (future != null) {
				future.cancel(false);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	// note, shutdown msg is not delivered. Think of sending it yourself if you need it
	public static long startMessagingThread(String id) {
		// The new thread registers its loop only once it runs. Messages triggered to the returned
		// ID before then are dropped by trigger().
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				throw new IllegalStateException();
			MessagingThread t = new MessagingThread(id);
			t.start();
			return t.getId();
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	private static class FrwkTimerTask implements Runnable {

		public FrwkTimerTask(int id, long threadId) {
			this.id = id;
			this.threadId = threadId;
		}

		@Override
		public void run() {
			// Runs on the timer thread without the lock. messageLoops is null after shutdown, and
			// a thread without a registered loop gets no tick.
			if (messageLoops != null) {
				MessageLoop l = messageLoops.get(threadId);
				if (l != null) {
					l.onTimer(id);
				}
			}
		}

		private final int id;
		private final long threadId;
	}

	public static void trigger(ETFMessage msg) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				Trace.w(TAG, "trigger: messaging is not running. Message: " + msg);
				return;
			}
			if (msg != null) {

				Trace.v("MessageTrace", msg.toString());

				// find out destination thread IDs. Always send to messaging thread.
				Long[] dstThreadIds = new Long[3];
				if (msg.mDestCompId == ETF_MSGING_ID_ETF_SUBSCRIBE) {
					ISubscriptionManager sman = subscriptionManagers.get(msg.mMsgId);
					if (sman != null) {
						// The list is stored on the message; deliverMessage later reads it to pick
						// target components.
						msg.subscribers = sman.getSubscribers(msg);
						// generate the dest Thread Id array
						Set<Long> destThreadIds = new HashSet<Long>();
						for (MessagingSubscriber subscriber : msg.subscribers) {
							destThreadIds.add(subscriber.mDestThreadId);
						}
						// With no subscribers all slots stay null and nothing is delivered.
						if (destThreadIds.size() == 0) {
							Trace.w(TAG, "No subscribers found for " + msg.toString());
						} else {
							// If the set fits in the three slots, toArray fills them and nulls the
							// slot after the last ID; with more than three it allocates an
							// exact-sized array. The loop below stops at the first null.
							dstThreadIds = destThreadIds.toArray(dstThreadIds);
						}
					} else {
						Trace.w(TAG, "No subscription manager found for " + msg.toString());
					}
				} else {
					dstThreadIds[0] = (msg.mDestThreadId);
				}

				// deliver the message
				for (Long threadId : dstThreadIds) {
					if (threadId == null)
						break;
					// Thread ID 0 addresses the framework loop directly, without a registry
					// lookup.
					if (threadId == ETF_MSGING_ETFTASKID)
						messageLoop.offer(msg);
					else {
						MessageLoop ml = messageLoops.get(threadId);
						// Messages to a thread without a registered loop are dropped without
						// warning.
						if (ml != null) {
							ml.offer(msg);
						}
					}
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Dispatches a message to the receiving components according to its destination
	 * component ID. Does nothing while messaging is not initialized.
	 */
	static void deliverMessage(ETFMessage msg) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				return;
			if (msg != null) {
				Set<Integer> destCompIds = new HashSet<Integer>();
				// infere receiving CompIds for this message
				if (msg.mDestCompId == ETF_MSGING_ID_ETF_BROADCAST) {
					// Copied into a set, so the sender can be removed without touching the
					// registry.
					destCompIds.addAll(messageReceiversById.keySet());
					destCompIds.remove(msg.mSrcCompId);
				} else if (msg.mDestCompId == ETF_MSGING_ID_ETF_SUBSCRIBE && msg.subscribers != null) {
					Thread cur = Thread.currentThread();
					for (MessagingSubscriber subscriber : msg.subscribers) {
						// only subscribers served by the loop of the current thread
						boolean onThisThread = subscriber.mDestThreadId == cur.getId()
								|| (subscriber.mDestThreadId == ETF_MSGING_ETFTASKID && cur == frwkThread);
						if (onThisThread && subscriber.mDestCompId != msg.mSrcCompId)// do not deliver msg to originator
							destCompIds.add(subscriber.mDestCompId);
					}
				} else {
					// A subscribe message without a subscriber list also ends up here and is
					// looked up as component 0xFFFF.
					destCompIds.add(msg.mDestCompId);
				}
				// deliver message to the distinct set of receiving components identified above.
				for (Integer destCompId : destCompIds) {
					IMessageReceiver md = messageReceiversById.get(destCompId);
					if (md != null) {
						md.trigger(msg);
					}
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Signal a timer event to all registered message receivers.
	 */
	static void onTimer(int timerId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized)
				return;
			// Every receiver gets every timer ID, including the framework's ID 1, so receivers
			// must filter by ID.
			for (IMessageReceiver rcv : messageReceiversById.values()) {
				rcv.onTimer(timerId);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

}
