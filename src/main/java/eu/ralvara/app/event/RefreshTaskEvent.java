/*
 * Wraps a Task to refresh; getTask returns the instance given to the constructor.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Task;

public class RefreshTaskEvent {
    private Task task;

    public RefreshTaskEvent(Task task){
        this.task = task;
    }

    public Task getTask(){
        return task;
    }
}
