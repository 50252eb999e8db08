/*
 * Wraps a CommunicationState in an event; the constructor stores it, and getCommunicationState
 * returns that same reference without copying or checking it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.CommunicationState;

public class CommunicationStatusEvent {
    private CommunicationState communicationState;

    public CommunicationStatusEvent(CommunicationState communicationState){
        this.communicationState = communicationState;
    }

    public CommunicationState getCommunicationState() {
        return communicationState;
    }
}
