/*
 * Wraps a Task object; the constructor stores it and getTask returns that reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Task;

public class TaskEvent {
    private Task task;

    public TaskEvent(Task task){
        this.task = task;
    }

    public Task getTask(){
        return task;
    }
}
