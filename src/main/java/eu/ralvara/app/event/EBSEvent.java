/*
 * Wraps an Ebs object; getEbs returns the constructor's argument.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Ebs;

public class EBSEvent {
    private Ebs ebs;

    public EBSEvent( Ebs ebs ) {
        this.ebs = ebs;
    }

    public Ebs getEbs() {
        return ebs;
    }
}
