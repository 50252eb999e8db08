package eu.ralvara.common.android.helper;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.Constants;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;

import java.io.Serializable;

/**
 * Message helper for service <-> client messaging.
 * Used for transforming client messages into a Message object.
 */
public class MessageHelper {
	
	

	/**
	 * Wrap a serializable object by a Message object and add it to the Bundle for transfer purposes.
	 * 
	 * @param data The data to transfer.
	 * @return msg The resulting message.
	 */
	public static Message createMessage(Serializable data) {
		return createMessage(data, null);	
    }
	
	/**
	 * Wrap a serializable object by a Message object and add it to the Bundle for transfer purposes.
	 * 
	 * @param data The data to transfer.
	 * @param replyTo The messenger, to which the result/response should be send back.
	 * @return msg The resulting message.
	 */
	public static Message createMessage(Serializable data, Messenger replyTo) {
		// data must not be null, since its runtime class selects Message.what. The object travels
		// in a Bundle under the key "data", which extractData reads back.
		Message msg;
        Bundle b = new Bundle();
        b.putSerializable("data", data);
        msg = Message.obtain(null, getMessageType(data.getClass()), b);
        msg.replyTo = replyTo;
        return msg;
    }

	/**
	 * Determines the messageType for the given serializable class.
	 * Returns -1 if Invalid.
	 * 
	 * @param clazz The class to determine the messageType for.
	 * @return msgType The messageType.
	 */
	private static int getMessageType(Class<?> clazz) {
		// Matches exact classes only. A subclass or any other type yields -1, which is still sent
		// as the what value.
		int msgType = -1;
		if (clazz.equals(DriverAction.class)) msgType = MessageCodes.DRIVER_ACTION;
		if (clazz.equals(StatusNotification.class)) msgType = MessageCodes.STATUS_NOTIFICATION;
		if (clazz.equals(Response.class)) msgType = MessageCodes.RESPONSE;
		if (clazz.equals(RequestData.class)) msgType = MessageCodes.REQUEST_DATA;
		if (clazz.equals(Alert.class)) msgType = MessageCodes.ALERT;
		if (clazz.equals(CommunicationState.class)) msgType = MessageCodes.COMMUNICATION_STATE;
		return msgType;
	}
	
	/**
	 * Convenience method to get the serializable data object out of a bundle message.
	 *  
	 * @param msg The message to extract the data from.
	 * @return obj The resulting object or null if message wasn't valid.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T extractData(Message msg) {
		// Returns null when msg.obj is null or not a Bundle, since the exception is caught and
		// logged.
		T obj = null;
		try {
			Bundle b = (Bundle) msg.obj; //Throws if not bundle.
			// The cast to T is unchecked, so a wrong T fails later in the caller, not here.
			obj = (T) b.getSerializable("data");
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "Error extracting message", e);
		}
    	return obj;
	}

	/**
	 * Creates plain message with given message code. 
	 *  
	 * @param messageCode The message code to be send.
	 * @return msg The resulting message.
	 */
	public static Message createMessage(int messageCode) {
		return createMessage(messageCode, null);
	}

	/**
	 * Creates plain message with given message code. 
	 *  
	 * @param messageCode The message code to be send.
	 * @param replyTo An optional messenger for reply. Can be null.
	 * @return msg The message.
	 */
	public static Message createMessage(int messageCode, Messenger replyTo) {
		// Carries no data payload; only what and replyTo are set.
		Message msg = Message.obtain(null, messageCode);
        msg.replyTo = replyTo;
        return msg;
	}
	
	
	
}
