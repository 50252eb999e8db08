/*
 * Carries a List of Message; the list reference itself is kept, so the getter returns the caller's
 * own list, not a copy.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Message;

import java.util.List;

public class MessagesEvent {
    private List<Message> mMessages;

    public MessagesEvent(List<Message> messages){
        this.mMessages = messages;
    }

    public List<Message> getMessages(){
        return this.mMessages;
    }
}
