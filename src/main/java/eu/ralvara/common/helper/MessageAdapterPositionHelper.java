/*
 * Tracks deletion marks for a copy of a message list, using a parallel list of flags at the same
 * indices. A message is marked by finding it with equals. The getters walk both lists together and
 * return the marked ids, their count, or the unmarked messages in their original order.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapterPositionHelper implements IMessageDeletable {

    private List<Message> messageList;
    private List<Boolean> toDelete;

    public MessageAdapterPositionHelper(List<Message> msgList){

        // Copying keeps later changes to the caller's list from shifting indices away from
        // toDelete, which starts with one false flag per message.
        this.messageList = new ArrayList<>(msgList);
        toDelete = new ArrayList<>();
        for (int i = 0; i < messageList.size(); i++)
            toDelete.add(false);
    }

    @Override
    public List<Message> getMessageList() {
        return messageList;
    }

    @Override
    public void markMessageForDeletion(Message msg) {

        // indexOf finds the first equal message, so among duplicates only the first is marked; a
        // message not in the list is ignored.
        int index = messageList.indexOf(msg);
        if(index != -1)
            toDelete.set(index, true);
    }

    @Override
    public List<String> getUniqueMessageIdsOfMessagesToDelete() {
        List<String> toDeleteIds = new ArrayList<>();

        for(int i = 0; i < messageList.size(); i++)
            if(toDelete.get(i))
                toDeleteIds.add(messageList.get(i).getUniqueId());

        return toDeleteIds;
    }

    @Override
    public int getNumberOfMessagesToDelete() {
        int result = 0;
        for (Boolean bool : toDelete)
            if(bool)
                result++;

        return result;
    }

    @Override
    public List<Message> getUnmarkedMessages() {
        List<Message> result = new ArrayList<>();

        for(int i = 0; i < messageList.size(); i++)
            if(!toDelete.get(i))
                result.add(messageList.get(i));

        return result;
    }
}
