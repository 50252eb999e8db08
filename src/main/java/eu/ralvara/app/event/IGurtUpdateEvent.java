/*
 * Wraps a single IGurt in an event; getIGurt returns the constructor's argument.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.IGurt;

public class IGurtUpdateEvent {
    private IGurt mIGurt;

    public IGurtUpdateEvent( IGurt iGurt ) {
        mIGurt = iGurt;
    }

    public IGurt getIGurt() {
        return mIGurt;
    }
}
