package com.torlerel.rt.core.msg;

public class ETFMessage {

	public int	mMsgId;
	public int	mCtxNr;
	public int	mSrcCompId; 
	public int	mDestCompId;
	public long	mSrcThreadId;
	public long	mDestThreadId;
	
	/**
	 * The copy constructor does not copy this field, so copies start with null.
	 */
	MessagingSubscriber[] subscribers = null; //for internal use
	
	private Object payload;
	
	/**
	 * Constructor of ETFMessage.
	 */
	public ETFMessage(int i_MsgId, int i_CtxNr, 
			int i_SrcCompId, int i_DestCompId, 
			long i_SrcThreadId, long i_DestThreadId,
			Object payload) {
		mMsgId			= i_MsgId;
		mCtxNr  		= i_CtxNr;
		mSrcCompId 		= i_SrcCompId;
		mDestCompId 	= i_DestCompId;
	  	mSrcThreadId 	= i_SrcThreadId;
	  	mDestThreadId	= i_DestThreadId;	
	  	this.payload 	= payload;
	}
	
	/**
	 * Copy constructor of ETFMessage.
	 */
	public ETFMessage(ETFMessage i_Message) {
		if (i_Message == null) {
			// Fails early with a descriptive message instead of at the first field access.
			throw new NullPointerException("Null Argument in ETFMessage copy constructor."); //$NON-NLS-1$
		}
		mMsgId 			= i_Message.mMsgId;
		mCtxNr 			= i_Message.mCtxNr;
		mSrcCompId 		= i_Message.mSrcCompId;
		mDestCompId 	= i_Message.mDestCompId;
		mSrcThreadId 	= i_Message.mSrcThreadId;
		mDestThreadId 	= i_Message.mDestThreadId; 
		// The payload reference is shared with the original message, not cloned.
		this.payload 	= i_Message.payload;
	}
	
	
	/**
	 * @param srcCompId component ID of sender
	 * @param payload the payload
	 * @return broadcast message (destination component ID 0) from the given srcCompId.
	 */
	public static ETFMessage broadcastMessage(int srcCompId, Object payload) {
		// Message ID 1, context 0 and destination component 0 mark a broadcast.
		return new ETFMessage(1, 0, srcCompId, Messaging.ETF_MSGING_ID_ETF_BROADCAST, 0, 0, payload);
	}
	
	/**
	 * @param srcCompId component ID of sender
	 * @param payload the payload
	 * @return subscribed message for sending to all subscribers of the given srcCompId.
	 */
	public static ETFMessage subscribedMessage(int srcCompId, Object payload) {
		// Destination component 65535 marks a message for the subscribers of srcCompId.
		return new ETFMessage(1, 0, srcCompId, Messaging.ETF_MSGING_ID_ETF_SUBSCRIBE, 0, 0, payload);
	}
	
	/**
	 * @param srcCompId component ID of sender
	 * @param srcThreadId thread ID of sender
	 * @param payload the payload
	 * @return subscribed message for sending to all subscribers of the given srcCompId.
	 */
	public static ETFMessage subscribedMessage(int srcCompId, long srcThreadId, Object payload) {
		return new ETFMessage(1, 0, srcCompId, Messaging.ETF_MSGING_ID_ETF_SUBSCRIBE, srcThreadId, 0, payload);
	}
	
	/**
	 * Set the payload.
	 * @param payload the payload
	 */
	public void setPayload(Object payload) {
		this.payload = payload;
	}
	
	/**
	 * @return the payload
	 */
	public Object getPayload() {
		return payload;
	}
	
	/**
	 * @param payload the payload
	 * @return reply message for this message, using the given payload.
	 */
	public ETFMessage replyMessage(Object payload) {
		// Swaps source and destination components and keeps the message ID and context, so the
		// reply can be matched. The reply goes to the original sender thread and comes from the
		// current thread.
		return new ETFMessage(mMsgId, mCtxNr, mDestCompId, mSrcCompId,
				Thread.currentThread().getId(), mSrcThreadId, payload);
	}

	@Override
	public String toString() {
		// A null payload is printed as "null".
		return new StringBuilder(512)
			.append(payload)
			.append(",id=").append(mMsgId)
			.append(",comp:").append(mSrcCompId).append("->").append(mDestCompId)
			.append(",thread:").append(mSrcThreadId).append("->").append(mDestThreadId)
			.toString();
	}
			

}
