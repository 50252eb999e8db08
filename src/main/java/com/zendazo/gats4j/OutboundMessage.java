/*
 * Mutable, serializable bean holding one outgoing message: its addressing (device, pool, session,
 * order), payload bytes and size, delivery and reply-expiry times, required reply types, status
 * and a last known position. Most members are plain getters and setters, but a few setters
 * normalise their input: the sender selector accepts just one value, a null order id becomes zero,
 * and setting content also updates the size. The full constructor fills the common fields and sets
 * both reply-expiry times to two days ahead in epoch seconds.
 */
package com.zendazo.gats4j;

import java.io.Serializable;

/**
 * Base class for specific Messages
 * 
 *
 */
public class OutboundMessage implements Serializable
{
	public static final long serialVersionUID = 1L;
	private String senderSelector;
	private long timestamp;
	private long timestampDelivery;
	private long timestampExpiration;
	private long timestampFirstReplyExpires;
	private long timestampLastReplyExpires;
	private long timestampStart;
	private long timestampEnd;
	private String comment="";
	private CommunicationChannel communicationChannel = CommunicationChannel.IP;
	private MessageFormat messageFormat = MessageFormat.GATS;
	private long sessionId;
	
	private boolean compress=false;
	
	private byte[] messageContent;
	private int contentSize;
	private int contentType=2;
	
	/**
	 * A boxed Boolean, so unlike the primitive flags it can be set to null through setUpdate.
	 */
	private Boolean update=false;
	private int macro=0;
	private int status=0;
	private String statusText="";
	private String deviceId;
	private Integer orderId;
	private int numberOfRequiredReplies=0;
	/**
	 * Fifteen flags, all false by default; setReplyTypes replaces the array with one of any
	 * length, and getReplyTypes returns this same array, so writes through it change this message.
	 */
	private boolean[] replyTypes = new boolean[15];
	
	/**
	 * Pool 1 is the default; the position fields stay zero until they are set.
	 */
	private int poolId = 1;
	private long positionTimestamp = 0;
	private double positionLat = 0;
	private double positionLon = 0;
	public String getSenderSelector()
	{
		return senderSelector;
	}
	/**
	 * Only the exact, case-sensitive value ETFS-NG-OUT is stored; any other string or null leaves
	 * the selector null.
	 */
	public void setSenderSelector(String senderSelector)
	{
		if (senderSelector!=null && senderSelector.equals("ETFS-NG-OUT"))
			this.senderSelector = senderSelector;
		else
			this.senderSelector = null;
	}
	public String getDeviceId()
	{
		return deviceId;
	}
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	public int getPoolId() {
		return poolId;
	}
	public void setPoolId(int poolId) {
		this.poolId = poolId;
	}
	public String getComment()
	{
		return comment;
	}
	public void setComment(String comment)
	{
		this.comment = comment;
	}
	public long getTimestampStart()
	{
		return timestampStart;
	}
	public void setTimestampStart(long timestampStart)
	{
		this.timestampStart = timestampStart;
	}

	public long getTimestampEnd()
	{
		return timestampEnd;
	}
	public void setTimestampEnd(long timestampEnd)
	{
		this.timestampEnd = timestampEnd;
	}
	public CommunicationChannel getCommunicationChannel()
	{
		return communicationChannel;
	}
	public void setCommunicationChannel(CommunicationChannel communicationChannel)
	{
		this.communicationChannel = communicationChannel;
	}
	public MessageFormat getMessageFormat()
	{
		return messageFormat;
	}
	public void setMessageFormat(MessageFormat messageFormat)
	{
		this.messageFormat = messageFormat;
	}
	public long getSessionId()
	{
		return sessionId;
	}
	public void setSessionId(long sessionId)
	{
		this.sessionId = sessionId;
	}
	public boolean isCompress()
	{
		return compress;
	}
	public void setCompress(boolean compress)
	{
		this.compress = compress;
	}

	public int getContentSize() {
		return contentSize;
	}
	/**
	 * Sets the size alone without touching the content, so afterwards it can differ from the array
	 * length.
	 */
	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}
	public byte[] getMessageContent()
	{
		return messageContent;
	}

	/**
	 * Keeps contentSize equal to the array length, or 0 for a null array, so callers need not set
	 * the size separately.
	 */
	public void setMessageContent(byte[] messageContent)
	{
		this.messageContent = messageContent;
		this.contentSize = (messageContent != null ? messageContent.length : 0);
	}
	public int getContentType()
	{
		return contentType;
	}
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	public Boolean getUpdate()
	{
		return update;
	}
	
	public void setUpdate(Boolean update)
	{
		this.update = update;
	}
	public int getMacro() {
		return macro;
	}
	public void setMacro(int macro) {
		this.macro = macro;
	}
	public int getStatus()
	{
		return status;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}
	public String getStatusText()
	{
		return statusText;
	}
	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}
	public long getTimestamp()
	{
		return timestamp;
	}
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public int getNumberOfRequiredReplies() {
		return numberOfRequiredReplies;
	}

	public void setNumberOfRequiredReplies(int numberOfRequiredReplies) {
		this.numberOfRequiredReplies = numberOfRequiredReplies;
	}
	
	public boolean[] getReplyTypes() {
		return replyTypes;
	}
	
	public void setReplyTypes(boolean[] replyTypes) {
		this.replyTypes = replyTypes;
	}
	
	public long getTimestampDelivery() {
		return timestampDelivery;
	}
	public void setTimestampDelivery(long timestampDelivery) {
		this.timestampDelivery = timestampDelivery;
	}
	public long getTimestampExpiration() {
		return timestampExpiration;
	}
	public void setTimestampExpiration(long timestampExpiration) {
		this.timestampExpiration = timestampExpiration;
	}
	public long getTimestampFirstReplyExpires() {
		return timestampFirstReplyExpires;
	}
	public void setTimestampFirstReplyExpires(long timestampFirstReplyExpires) {
		this.timestampFirstReplyExpires = timestampFirstReplyExpires;
	}
	public long getTimestampLastReplyExpires() {
		return timestampLastReplyExpires;
	}
	public void setTimestampLastReplyExpires(long timestampLastReplyExpires) {
		this.timestampLastReplyExpires = timestampLastReplyExpires;
	}
	public Integer getOrderId() {
		return orderId;
	}
	/**
	 * A null order id is stored as 0, so after this call getOrderId returns a non-null value; any
	 * other id is stored as an Integer with the same int value.
	 */
	public void setOrderId(Integer orderId) {
		if (orderId==null)
			this.orderId=new Integer(0);
		else
			this.orderId=new Integer(orderId.intValue());
	}
	public long getPositionTimestamp() {
		return positionTimestamp;
	}
	public void setPositionTimestamp(long positionTimestamp) {
		this.positionTimestamp = positionTimestamp;
	}
	public double getPositionLat() {
		return positionLat;
	}
	public void setPositionLat(double positionLat) {
		this.positionLat = positionLat;
	}
	public double getPositionLon() {
		return positionLon;
	}
	public void setPositionLon(double positionLon) {
		this.positionLon = positionLon;
	}
	
	/**
	 * Leaves deviceId and orderId null, the timestamps and sessionId at zero, and the reply flags
	 * all false.
	 */
	public OutboundMessage()
	{
		this.contentType = 2;
		this.poolId=1;
		
	}
	
	/**
	 * The long order id is narrowed with an int cast, so only its low 32 bits are kept; the
	 * content size follows the array length, or 0 for null.
	 */
	public OutboundMessage(String deviceId, long orderId, long sessionId, int macro, byte[] messageContent)
	{
		this.contentType = 2;
		this.poolId=1;
		this.deviceId=deviceId;
		this.orderId = (int)orderId;
		this.sessionId = sessionId;
		this.comment = "";
		this.compress = false;
		this.messageContent=messageContent;
		this.contentSize= (messageContent != null ? messageContent.length : 0);
		this.macro=macro;
		
		//Set expiration
		this.setTimestampFirstReplyExpires( (System.currentTimeMillis()/1000) + (2*24*60*60) );
		this.setTimestampLastReplyExpires( (System.currentTimeMillis()/1000) + (2*24*60*60) );
	}
}
