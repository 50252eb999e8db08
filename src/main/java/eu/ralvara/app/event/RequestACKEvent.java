/*
 * Carries an int request id, stored by the constructor and returned unchanged.
 */
package eu.ralvara.app.event;

public class RequestACKEvent {

    private int requestId;

    public RequestACKEvent(int requestId){
        this.requestId = requestId;
    }

    public int getRequestId(){
        return requestId;
    }
}
