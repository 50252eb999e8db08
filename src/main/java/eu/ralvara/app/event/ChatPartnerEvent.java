/*
 * Wraps a chat Partner in an event; getPartner returns the reference given at construction.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Partner;

public class ChatPartnerEvent {
    private Partner partner;

    public ChatPartnerEvent(Partner partner){
        this.partner = partner;
    }

    public Partner getPartner(){
        return this.partner;
    }
}
