/*
 * Wraps a LiftData object; the constructor stores it and getLiftData returns the same instance.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.LiftData;

public class LiftDataEvent {
    private LiftData mLiftData;

    public LiftDataEvent( LiftData liftData ) {
        mLiftData = liftData;
    }

    public LiftData getLiftData() {
        return mLiftData;
    }

}
