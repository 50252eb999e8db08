/*
 * Pairs a destination component ID with the ID of the thread whose loop serves it; equality and
 * hashing use both fields, so subscribers match only when both agree.
 */
package com.torlerel.rt.core.msg;

/**
 * 
 * Represents a subscriber in the Messaging feature of the Torlerel Framework. 
 *
 */
public class MessagingSubscriber {
	public final int mDestCompId;
	public final long mDestThreadId;
	
	MessagingSubscriber(int destCompId, long destThreadId) {
		mDestCompId = destCompId;
		mDestThreadId = destThreadId;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof MessagingSubscriber) {
			MessagingSubscriber s = (MessagingSubscriber) obj;
			if (s.mDestCompId == mDestCompId && s.mDestThreadId == mDestThreadId)
				result = true;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit thread ID into 32 bits by XOR of its halves; e.g. component 2 on thread
		// 5 gives 31*2+5 = 67.
		return 31 * mDestCompId + (int) (mDestThreadId ^ (mDestThreadId >>> 32));
	}
}
