/*
 * Contract for marking messages of a list for deletion, then reading back the marked ids, their
 * count and the unmarked messages.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.Message;

import java.util.List;

public interface IMessageDeletable {

    List<Message> getMessageList();

    void markMessageForDeletion(Message msg);

    List<String> getUniqueMessageIdsOfMessagesToDelete();

    int getNumberOfMessagesToDelete();

    List<Message> getUnmarkedMessages();
}
