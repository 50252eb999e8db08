/*
 * Wraps the Task a picture is requested for; getTask returns the constructor's argument.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Task;

public class RequestTakeTaskPictureEvent {
    private Task mTask;

    public RequestTakeTaskPictureEvent(Task task){
        mTask = task;
    }
    public Task getTask(){
        return mTask;
    }
}
