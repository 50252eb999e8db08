package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One chat message between the driver and a partner. Type 1 is text and type 2 audio, whose
 * content is the URI of the recording; type 3 carries attachments. The state is the level of
 * the state icon, 1 meaning new.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	public static final int MAX_TEXT_LENGTH = 1000;
	public static final int MAX_NUM_ATTACHMENTS = 3;
	public static final int MAX_LEN_ATTACHMENT_NAME = 50;

	private String uniqueId;
	private String sender;
	private String recipient;
	private int type;
	private int state;
	private Date createTime;
	private Date sendTime;
	private Date receiveTime;
	private String content;
	/**
	 * Length of a voice message in seconds.
	 */
	private int duration;
	private ArrayList<Attachment> attachments;

	public static Message createInstance(String uniqueId, String sender, String recipient, int type, int state, Date createTime,
										 Date sendTime, Date receiveTime, String content, int duration) {
		Message msg = new Message();
		msg.setUniqueId(uniqueId);
		msg.setSender(sender);
		msg.setRecipient(recipient);
		msg.setType(type);
		msg.setState(state);
		msg.setCreateTime(createTime);
		msg.sendTime = sendTime;
		msg.setReceiveTime(receiveTime);
		msg.setContent(content);
		msg.duration = duration;
		return msg;
	}

	/**
	 * Cuts the text to MAX_TEXT_LENGTH characters; null stays null.
	 */
	public static String limitMessageTextLength(String text) {
		if (text != null && text.length() > MAX_TEXT_LENGTH) {
			return text.substring(0, MAX_TEXT_LENGTH);
		}
		return text;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAttachments(ArrayList<Attachment> attachments) {
		this.attachments = attachments;
	}
}
