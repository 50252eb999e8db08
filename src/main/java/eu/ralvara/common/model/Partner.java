package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A chat partner of the driver with the messages exchanged with it.
 */
public class Partner implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private String uniqueId;
	private String name;
	private String pictureUrl;
	private ArrayList<Message> messages;

	/**
	 * A partner named after its id, with no picture and no messages.
	 */
	public static Partner createDummy(String uniqueId) {
		Partner p = new Partner();
		p.setUniqueId(uniqueId);
		p.setName("Disposition " + uniqueId);
		p.setMessages(new ArrayList<Message>());
		return p;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}
}
