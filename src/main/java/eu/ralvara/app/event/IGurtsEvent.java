/*
 * Wraps an IGurts object in an event; getIGurts returns the constructor's argument.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.IGurts;

public class IGurtsEvent {
    private IGurts mIGurts;

    public IGurtsEvent( IGurts iGurts ) {
        mIGurts = iGurts;
    }

    public IGurts getIGurts() {
        return mIGurts;
    }
}
