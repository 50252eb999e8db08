/*
 * Exposes a Partner through getPartner; with no declared constructor, instances come from the
 * default one.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Partner;

public class DeleteMessagesEvent {
    private Partner partner;

    public Partner getPartner() {
        return partner;
    }
}
