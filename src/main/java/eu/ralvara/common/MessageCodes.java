package eu.ralvara.common;

/**
 * Values for Message.what. Each must stay unique, because receivers tell messages apart by this
 * number alone.
 */
public class MessageCodes {
	/**
	 * Used for service <-> client messaging
	 */
	public static final int REGISTER_CLIENT = 1;
	public static final int UNREGISTER_CLIENT = 2;
	
    public static final int DRIVER_ACTION = 5;
    public static final int STATUS_NOTIFICATION = 6;
    public static final int RESPONSE = 9;
    public static final int REQUEST_DATA = 7;
    /**
     * Message informing about an exceptional situation.
     */
    public static final int ALERT = 10;
    /**
     * Acknowledges a received message.
     */
    public static final int ACK = 11;
    public static final int COMMUNICATION_STATE = 12;

}
