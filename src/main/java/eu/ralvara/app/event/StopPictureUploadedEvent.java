/*
 * Wraps a StopPictureResponse in an event; the constructor stores the response object, and
 * getStopPictureResponse returns that same reference without copying or checking it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.StopPictureResponse;

public class StopPictureUploadedEvent {
    private StopPictureResponse mStopPictureResponse;

    public StopPictureUploadedEvent(StopPictureResponse stopPictureResponse){
        this.mStopPictureResponse = stopPictureResponse;
    }

    public StopPictureResponse getStopPictureResponse() {
        return mStopPictureResponse;
    }
}
