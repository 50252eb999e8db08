package com.torlerel.rt.core.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Class SettableFuture.
 * <p>
 * Simple helper class for an asynchronous result.
 * Eliminates the need for an explicit Data structure to return. 
 * Notifies waiting thread immediately when the result is available.
 * 
 * @param <T> the type of the result to be returned.
 *
 */
public class SettableFuture<T> implements Future<T>{
	
	/**
	 * Capacity 1 means the first set() wins, and later offers return false and are dropped.
	 * offer(null) throws, so null is never stored.
	 */
	ArrayBlockingQueue<T> mSynchronizedQueue = new ArrayBlockingQueue<T>(1);
	volatile boolean mIsCancelled = false;
	private static final Object CANCELLED = new Object();

	public SettableFuture() {}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if(isDone()) return false;
		mIsCancelled = true;
		mSynchronizedQueue.offer((T) CANCELLED);
		return true;
	}

	@Override
	public boolean isCancelled() {
		return mIsCancelled;
	}

	@Override
	public boolean isDone() {
		return !mSynchronizedQueue.isEmpty();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		// take() removes the result, so afterwards isDone() is false and a further get() blocks
		// until another set().
		T res = mSynchronizedQueue.take();
		if(res == CANCELLED) { mSynchronizedQueue.offer(res); throw new CancellationException(); }
		return res;
	} 

	@Override
	public T get(long timeout, TimeUnit unit) 
			throws InterruptedException,
			ExecutionException,
			TimeoutException {
		
		T res = mSynchronizedQueue.poll(timeout, unit);
		// poll returns null only on timeout, because a null result is never queued.
		if(res == null) throw new TimeoutException();
		if(res == CANCELLED) { mSynchronizedQueue.offer(res); throw new CancellationException(); }
		return res;
	}
	
	public synchronized void set(final T res){
		if(!isCancelled()){
			// never blocks because only one result possible
			mSynchronizedQueue.offer(res);
		}
	}
}
